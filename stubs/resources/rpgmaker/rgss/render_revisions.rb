# Placeholder for the RGSS host script "render_revisions.rb" of the embedded CRuby.
# The stand-in RgssCrubyNativeBridge runs no Ruby; this file only has to exist.

# Placeholder for the RGSS host script "image_decoder.rb" of the embedded CRuby.
# The stand-in RgssCrubyNativeBridge runs no Ruby; this file only has to exist.

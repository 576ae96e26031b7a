# Placeholder for the RGSS host script "json_parser.rb" of the embedded CRuby.
# The stand-in RgssCrubyNativeBridge runs no Ruby; this file only has to exist.

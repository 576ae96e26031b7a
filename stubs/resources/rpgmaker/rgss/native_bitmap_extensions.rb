# Placeholder for the RGSS host script "native_bitmap_extensions.rb" of the embedded CRuby.
# The stand-in RgssCrubyNativeBridge runs no Ruby; this file only has to exist.

package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.Map;

/** Optional capability for verified line-level documents. */
public interface EditableMessageDocument extends TextFormat.Document {
  /** Serializes every supplied replacement to one complete file image. */
  byte[] replace(Map<String, byte[]> replacements) throws IOException;
  /** Serializes the replacement text for the selected unit. */
  byte[] encode(TextUnit unit, String replacement) throws IOException;
}

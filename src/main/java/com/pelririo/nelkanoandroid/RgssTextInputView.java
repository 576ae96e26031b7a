/*
 * A blank, focusable view that lets the soft keyboard type into a game and passes the result to a
 * Listener. Inserted text arrives through onText, and editing keys arrive through onExtendedKey as
 * "BACKSPACE", "RETURN" or "ESCAPE". Because the receiver only gets a stream of keystrokes, the
 * input connection keeps the composing word it has already sent. When the keyboard revises that
 * word, the connection sends backspaces plus the new tail. Commits end the composing word, and
 * committed text with newlines is split into text pieces with RETURN between them.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

final class RgssTextInputView extends View {
  interface Listener {
    void onText(String text);

    void onExtendedKey(String code);
  }

  private final Listener listener;

  RgssTextInputView(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    // Both focus flags are needed, or the view cannot take focus from a touch and the keyboard has
    // nowhere to attach.
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    outAttrs.inputType = android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        | android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
    // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from covering the screen with its own full-screen
    // editor in landscape.
    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
    return new RgssInputConnection();
  }

  @Override
  public boolean onCheckIsTextEditor() {
    return true;
  }

  private final class RgssInputConnection extends BaseInputConnection {
    /**
     * Text already forwarded as part of the word the keyboard is still composing. It lets later
     * revisions be sent as differences.
     */
    private String composing = "";

    RgssInputConnection() {
      // fullEditor is false, so the base connection treats the view as a simple editor with no
      // editable text buffer of its own.
      super(RgssTextInputView.this, false);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
      // A null or empty composing text erases the forwarded word by sending one backspace for each
      // char.
      replaceComposing(text == null ? "" : text.toString());
      return true;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
      String next = text == null ? "" : text.toString();
      if (!composing.isEmpty()) {
        // The composing text is reconciled against the committed text before it is cleared.
        // Clearing it first would send the whole word a second time.
        replaceComposing(next);
        composing = "";
      } else {
        sendText(next);
      }
      return true;
    }

    @Override
    public boolean finishComposingText() {
      // Text already forwarded stays where it is. It is only forgotten, so the next edit is not
      // diffed against it.
      composing = "";
      return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
      // At least one backspace is sent even when beforeLength is 0, and afterLength is ignored.
      // Each backspace also trims one code point from the composing word, which keeps it in step
      // with the receiver.
      int deletions = Math.max(1, beforeLength);
      for (int i = 0; i < deletions; i++) {
        listener.onExtendedKey("BACKSPACE");
        if (!composing.isEmpty()) {
          int previous = composing.offsetByCodePoints(composing.length(), -1);
          composing = composing.substring(0, previous);
        }
      }
      return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
      // Key-up events and null events are consumed without sending anything, so each key press
      // acts once.
      if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return true;
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DEL:
          listener.onExtendedKey("BACKSPACE");
          return true;
        case KeyEvent.KEYCODE_ENTER:
          listener.onExtendedKey("RETURN");
          return true;
        case KeyEvent.KEYCODE_ESCAPE:
          listener.onExtendedKey("ESCAPE");
          return true;
        default:
          // 0 means the key has no Unicode character, and a dead accent key none on its own, so
          // nothing is sent.
          int unicode = event.getUnicodeChar();
          if (unicode != 0 && (unicode & KeyCharacterMap.COMBINING_ACCENT) == 0) {
            // Character.toChars also handles code points above U+FFFF, giving a surrogate pair.
            listener.onText(new String(Character.toChars(unicode)));
          }
          return true;
      }
    }

    @Override
    public boolean performEditorAction(int actionCode) {
      switch (actionCode) {
        case EditorInfo.IME_ACTION_DONE:
        case EditorInfo.IME_ACTION_GO:
        case EditorInfo.IME_ACTION_NONE:
        case EditorInfo.IME_ACTION_UNSPECIFIED:
          // Only these actions become RETURN. Any other action code falls back to the default
          // handling.
          listener.onExtendedKey("RETURN");
          return true;
        default:
          return super.performEditorAction(actionCode);
      }
    }

    private void replaceComposing(String next) {
      int common = 0;
      int max = Math.min(composing.length(), next.length());
      // The common prefix is counted in chars. For composing "helo" and next "hello", common is 3,
      // so one BACKSPACE removes "o" and then "lo" is sent.
      while (common < max && composing.charAt(common) == next.charAt(common)) {
        common++;
      }
      int removals = composing.length() - common;
      for (int i = 0; i < removals; i++) {
        listener.onExtendedKey("BACKSPACE");
      }
      if (common < next.length()) {
        listener.onText(next.substring(common));
      }
      composing = next;
    }

    private void sendText(String text) {
      if (text.isEmpty()) return;
      // Both CRLF and a lone CR become LF first. The limit of -1 keeps trailing empty pieces, so
      // "a\nb\n" sends "a", RETURN, "b", RETURN.
      String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
      for (int i = 0; i < lines.length; i++) {
        if (!lines[i].isEmpty()) {
          listener.onText(lines[i]);
        }
        if (i + 1 < lines.length) {
          listener.onExtendedKey("RETURN");
        }
      }
    }
  }
}

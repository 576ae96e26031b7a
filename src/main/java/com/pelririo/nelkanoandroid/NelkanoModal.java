/*
 * Builds a themed dialog from a Builder. The constructor reads the builder once and assembles,
 * inside a scrolling column, an optional title row with a close button, an optional message, an
 * optional custom view and up to two action buttons. show() then sizes the window to the measured
 * panel. The static helpers style labels, text inputs, buttons and spinners so other screens can
 * match the dialog's look.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Small AlertDialog replacement styled with the app's design tokens.
 */
public final class NelkanoModal extends Dialog {
  private final LinearLayout panel;

  private NelkanoModal(Builder builder) {
    super(builder.context);
    // Must run before setContentView, because Android rejects window feature requests once content
    // has been set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Context context = builder.context;
    panel = UiPrimitives.vertical(context);
    int pad = DesignTokens.dp(context, 20);
    panel.setPadding(pad, pad, pad, pad);
    panel.setBackground(DesignTokens.stroke(context, DesignTokens.COLOR_MODAL_BG,
      8, DesignTokens.COLOR_MODAL_BORDER));

    LinearLayout content = UiPrimitives.vertical(context);
    if (builder.title != null) {
      LinearLayout header = UiPrimitives.horizontal(context);
      header.setGravity(Gravity.CENTER_VERTICAL);
      TextView title = UiPrimitives.text(context, builder.title, DesignTokens.COLOR_TEXT,
        18f, DesignTokens.FONT_BOLD);
      header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      // The close button exists only when there is a title and the dialog is cancelable. It calls
      // cancel(), so the cancel listener fires, unlike the action buttons, which dismiss.
      if (builder.cancelable) {
        View close = UiPrimitives.iconButtonSurface(context, R.drawable.ic_close,
          DesignTokens.dp(context, 20),
          DesignTokens.COLOR_ACTION_ICON);
        close.setContentDescription(context.getString(android.R.string.cancel));
        close.setFocusable(true);
        close.setOnClickListener(v -> cancel());
        // A 48dp square keeps the touch target large although the icon is drawn at 20dp.
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
          DesignTokens.dp(context, 48),
          DesignTokens.dp(context, 48));
        closeParams.setMarginStart(DesignTokens.dp(context, 12));
        header.addView(close, closeParams);
      }
      content.addView(header, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
      // The divider is added only together with a title, separating the title from the body.
      UiPrimitives.divider(context, content);
    }
    if (builder.message != null) {
      TextView message = label(context, builder.message);
      content.addView(message);
    }
    if (builder.view != null) {
      content.addView(builder.view, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // The positive button is added first, so it sits above the negative one in the vertical
    // column; a null label omits that button.
    addAction(content, builder.positive, builder.positiveListener, DialogInterface.BUTTON_POSITIVE, true);
    addAction(content, builder.negative, builder.negativeListener, DialogInterface.BUTTON_NEGATIVE, false);

    // The scroll view keeps a long message or custom view reachable once show() caps the window at
    // 80% of the screen height.
    ScrollView scroll = new ScrollView(context);
    scroll.addView(content, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT));
    panel.addView(scroll, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(panel);
    // Back presses and outside taps follow the same flag that controls the close button.
    setCancelable(builder.cancelable);
    setCanceledOnTouchOutside(builder.cancelable);
    if (builder.cancelListener != null) setOnCancelListener(builder.cancelListener);
  }

  private void addAction(LinearLayout parent, String text, DialogInterface.OnClickListener listener, int which, boolean positive) {
    // Null text means the builder never set this button.
    if (text == null) return;
    TextView button = button(getContext(), text, positive);
    button.setOnClickListener(v -> {
      // The dialog is dismissed before the listener runs, so dismiss listeners fire rather than
      // cancel listeners, and a null listener just closes the dialog.
      dismiss();
      if (listener != null) listener.onClick(this, which);
    });
    parent.addView(button);
  }

  /**
   * Sizing happens after super.show() so the window has been created; with no window the default
   * layout stays.
   */
  @Override public void show() {
    super.show();
    Window window = getWindow();
    if (window == null) return;
    // A transparent window background lets the panel's rounded, bordered drawable define the
    // visible shape.
    window.setBackgroundDrawableResource(android.R.color.transparent);
    int horizontalMargin = DesignTokens.dp(getContext(), 24);
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    // The width is 560dp or the screen width minus 24dp, whichever is smaller; e.g. on a 1080px
    // screen at density 3, 560dp is 1680px and 1080 − 72 is 1008, so 1008px is used.
    int maxWidth = Math.min(DesignTokens.dp(getContext(), 560),
      metrics.widthPixels - horizontalMargin);
    // The panel is measured at that exact width with an 80% height ceiling, so short content wraps
    // tightly and tall content stops at the cap; e.g. a 2400px screen caps at 1920px.
    int maxHeight = (int) (metrics.heightPixels * 0.8f);
    panel.measure(
      View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
    window.setLayout(maxWidth, Math.min(panel.getMeasuredHeight(), maxHeight));
    window.setGravity(Gravity.CENTER);
  }

  /**
   * Collects the dialog options before create(). cancelable defaults to true, and each text, view
   * or listener left null omits its part of the dialog.
   */
  public static final class Builder {
    private final Context context;
    private String title;
    private String message;
    private View view;
    private boolean cancelable = true;
    private DialogInterface.OnCancelListener cancelListener;
    private String positive;
    private DialogInterface.OnClickListener positiveListener;
    private String negative;
    private DialogInterface.OnClickListener negativeListener;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setView(View view) {
      this.view = view;
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      this.cancelListener = listener;
      return this;
    }

    public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
      this.positive = text;
      this.positiveListener = listener;
      return this;
    }

    /**
     * Resolves the string resource immediately with the builder's context.
     */
    public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
      return setPositiveButton(context.getString(textRes), listener);
    }

    public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
      this.negative = text;
      this.negativeListener = listener;
      return this;
    }

    public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
      return setNegativeButton(context.getString(textRes), listener);
    }

    public NelkanoModal create() {
      return new NelkanoModal(this);
    }
  }

  /**
   * Message text with 12dp vertical padding. It is also reused for spinner rows, which then
   * override the padding.
   */
  public static TextView label(Context context, String value) {
    TextView text = UiPrimitives.text(context, value, DesignTokens.COLOR_TEXT,
      15f, DesignTokens.FONT_REGULAR);
    int spacing = DesignTokens.dp(context, 12);
    text.setPadding(0, spacing, 0, spacing);
    return text;
  }

  /**
   * Applies the theme's text colors, 12dp padding, a 48dp minimum height and a bordered card
   * background to an existing input, replacing its previous background and padding.
   */
  public static void styleTextInput(EditText input) {
    Context context = input.getContext();
    input.setTextColor(DesignTokens.COLOR_TEXT);
    input.setHintTextColor(DesignTokens.COLOR_TEXT_MUTED);
    input.setTextSize(15f);
    int pad = DesignTokens.dp(context, 12);
    input.setPadding(pad, pad, pad, pad);
    input.setMinHeight(DesignTokens.dp(context, 48));
    input.setBackground(DesignTokens.stroke(context, DesignTokens.COLOR_CARD_BG,
      8, DesignTokens.COLOR_BORDER));
  }

  /**
   * The primary button starts from a pill and the secondary from a modal button. Both then get a
   * new background, so the base style's background does not survive.
   */
  public static TextView button(Context context, String text, boolean primary) {
    TextView button = primary
      ? AndroidActionButtons.pill(context, text, null, v -> v.setFocusable(true))
      : AndroidActionButtons.modal(context, text, v -> v.setFocusable(true));
    button.setSingleLine(false);
    button.setMaxLines(3);
    button.setMinHeight(DesignTokens.dp(context, 48));
    int pad = DesignTokens.dp(context, 12);
    button.setPadding(pad, pad, pad, pad);
    int accent = primary ? DesignTokens.COLOR_ACTION_PRIMARY_BG : DesignTokens.COLOR_ACTION_SECONDARY_BG;
    StateListDrawable background = new StateListDrawable();
    // StateListDrawable uses the first matching entry, so focused and pressed show a border in the
    // icon color, and the empty state set must come last to act as the default fill.
    background.addState(new int[]{android.R.attr.state_focused},
      DesignTokens.stroke(context, accent, 8, DesignTokens.COLOR_ACTION_ICON));
    background.addState(new int[]{android.R.attr.state_pressed},
      DesignTokens.stroke(context, accent, 8, DesignTokens.COLOR_ACTION_ICON));
    background.addState(new int[0], DesignTokens.fill(context, accent, 8));
    button.setBackground(background);
    // Announces the view as a Button to accessibility services, since it is a TextView underneath.
    button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host,
        AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
      }
    });
    // Full width with a 10dp top gap, laid out for the dialog's vertical column.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = DesignTokens.dp(context, 10);
    button.setLayoutParams(params);
    return button;
  }

  /**
   * Installs a new adapter over values, replacing any existing one. Each row is built fresh
   * through label(), and convertView is not reused.
   */
  public static void styleSelector(Spinner spinner, List<String> values) {
    Context context = spinner.getContext();
    spinner.setMinimumHeight(DesignTokens.dp(context, 48));
    spinner.setBackgroundTintList(ColorStateList.valueOf(DesignTokens.COLOR_ACTION_ICON));
    spinner.setPopupBackgroundDrawable(DesignTokens.stroke(context, DesignTokens.COLOR_MODAL_BG,
      8, DesignTokens.COLOR_MODAL_BORDER));
    spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values) {
      private View item(int position, boolean popup) {
        TextView text = label(context, getItem(position));
        int pad = DesignTokens.dp(context, 12);
        text.setPadding(pad, pad, pad, pad);
        text.setMinHeight(DesignTokens.dp(context, 48));
        // The closed spinner shows the secondary action color; dropdown rows use the modal
        // background to match the popup.
        text.setBackgroundColor(popup ? DesignTokens.COLOR_MODAL_BG : DesignTokens.COLOR_ACTION_SECONDARY_BG);
        return text;
      }

      @Override public View getView(int position, View convertView, ViewGroup parent) {
        return item(position, false);
      }

      @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return item(position, true);
      }
    });
  }
}

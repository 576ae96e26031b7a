package com.pelririo.nelkanoandroid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.function.Predicate;

/** Finds what a user sees on screen by its text, for the tests and the app's start. */
final class ScreenViews {
    private ScreenViews() {
    }

    /** The last view on screen showing the label. */
    static View find(View view, String label) {
        if (!view.isShown()) return null;
        View found = view instanceof TextView && label.contentEquals(((TextView) view).getText()) ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), label);
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    /** The first view, each parent before its children, that the match accepts. */
    static View first(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The view a tap on the label reaches: the label itself or its nearest clickable parent. */
    static View clickable(View root, String label) {
        View view = find(root, label);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }
}

/*
 * Limits an EditText to whole numbers in a range: each edit is checked against the text the field
 * would hold afterwards, and it is kept only if that text parses as an int within the bounds.
 */
package com.garviro.garviro;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The text as it would read once the edit is made.
            int input = Integer.parseInt(dest.toString().substring(0, dstart) + source.subSequence(start, end)
                    + dest.toString().substring(dend));
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException ignored) {
        }
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // Bounds work in either order: (100, 1) accepts the same values as (1, 100).
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}

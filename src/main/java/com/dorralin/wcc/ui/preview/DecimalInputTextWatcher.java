/*
 * Trims an EditText's text after every change so it fits the digit and decimal limits. It rewrites
 * the Editable in place and moves the cursor to the end. Only afterTextChanged acts; the two other
 * callbacks are empty.
 */
package com.dorralin.wcc.ui.preview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a typed number within {@code digits} characters in total (sign and point included) and
 * {@code decimals} digits after the point; extra characters are dropped as they are typed.
 * A leading '-' is allowed. For example (6, 2): "-10.005" becomes "-10.00", "1234567" "123456".
 */
public class DecimalInputTextWatcher implements TextWatcher {
    private final EditText mEditText;
    private final int mDigits;
    private final int mDecimals;

    public DecimalInputTextWatcher(EditText editText, int digits, int decimals) {
        mEditText = editText;
        mDigits = digits;
        mDecimals = decimals;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String limited = limit(text);
        if (!limited.equals(text)) {
            // replacing calls this watcher again, which then finds nothing to change
            s.replace(0, s.length(), limited);
            // The cursor goes to the end because the trimmed text may now be shorter than the old
            // cursor position.
            mEditText.setSelection(s.length());
        }
    }

    private String limit(String text) {
        int dot = text.indexOf('.');
        // Decimals are cut first, then the total length. With decimals 0 the point itself is
        // dropped: (6, 0) turns "12.5" into "12".
        if (dot >= 0) {
            int end = mDecimals > 0 ? dot + 1 + mDecimals : dot;
            if (text.length() > end) text = text.substring(0, end);
        }
        // Every character counts, so for (6, 2) "-123.45" (seven characters) passes the decimal
        // cut and then becomes "-123.4".
        if (text.length() > mDigits) text = text.substring(0, mDigits);
        return text;
    }
}

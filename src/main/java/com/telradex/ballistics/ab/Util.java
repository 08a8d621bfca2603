package com.telradex.ballistics.ab;

import android.widget.EditText;

public class Util {
    /**
     * Sets the field's text only when it differs, so a refresh that shows the same value leaves
     * the cursor and any listeners alone.
     */
    public static void setTextHelper(EditText editText, String text) {
        if (!editText.getText().toString().equals(text)) {
            editText.setText(text);
        }
    }
}

/*
 * An EditText subclass with only the code and XML constructors and no behaviour of its own; layout
 * inflation uses the two-argument one.
 */
package com.talnodex.geekchat.core.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BootstrapEditText extends EditText {
    public BootstrapEditText(Context context) {
        super(context);
    }

    public BootstrapEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.talnodex.geekchat.core.ui.fragment.dialog;

/**
 * Implemented by whoever handles a ButtonDialogFragment's buttons.
 */
public interface IDialogListener {
    /** A button was pressed: the dialog's tag and the button's key. */
    void onDialogAction(String dialogTag, String buttonKey);
}

/*
 * Builds an AlertDialog from arguments holding a title, a message and parallel lists of button
 * keys and labels. The Builder collects these, stores them as arguments and shows the fragment
 * with the title as its tag. The first button becomes the positive button and the second the
 * negative one. A click reports the fragment's tag and that button's key to the listener.
 */
package com.talnodex.geekchat.core.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support2.v4.app.DialogFragment;
import android.support2.v4.app.FragmentActivity;

import java.util.ArrayList;

/**
 * A dialog with a title, a message and up to two buttons, each reported by its key.
 */
public class ButtonDialogFragment extends DialogFragment {
    /**
     * Set directly by the Builder and not kept in the arguments; it stays null for an instance
     * created any other way.
     */
    private IDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> keys = getArguments().getStringArrayList("keys");
        ArrayList<String> labels = getArguments().getStringArrayList("labels");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"));
        // At most two buttons are shown: with three keys added, the third is ignored. labels must
        // be at least as long as keys, since labels.get(i) is read for each key.
        for (int i = 0; i < keys.size() && i < 2; i++) {
            // Copied into a final local so each click listener reports its own button's key.
            final String key = keys.get(i);
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onDialogAction(getTag(), key);
                    }
                }
            };
            if (i == 0) {
                builder.setPositiveButton(labels.get(i), onClick);
            } else {
                builder.setNegativeButton(labels.get(i), onClick);
            }
        }
        return builder.create();
    }

    public static class Builder {
        private final Bundle args = new Bundle();
        private final ArrayList<String> keys = new ArrayList<String>();
        private final ArrayList<String> labels = new ArrayList<String>();
        private IDialogListener listener;

        public Builder(String title, String message) {
            args.putString("title", title);
            args.putString("message", message);
        }

        public Builder addButton(String key, String label) {
            keys.add(key);
            labels.add(label);
            return this;
        }

        public Builder setListener(IDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public ButtonDialogFragment showDialog(Activity activity) {
            args.putStringArrayList("keys", keys);
            args.putStringArrayList("labels", labels);
            ButtonDialogFragment fragment = new ButtonDialogFragment();
            fragment.setArguments(args);
            fragment.listener = listener;
            // The host must be a FragmentActivity or the cast throws. The title doubles as the tag
            // given to onDialogAction, so dialogs with the same title share a tag.
            fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), args.getString("title"));
            return fragment;
        }
    }
}

/*
 * Abstract chat screen that adds a message box, an image-attachment button and a load-more header
 * to a list fragment. A picked image path arrives through the picker handler and is decoded to a
 * small bitmap shown on the attach button. Both are held in fields until the keyboard's send
 * action passes text, path, a saved thumbnail and the bitmap to the subclass's onSendMessage,
 * after which the fields are cleared. Over-scrolling past the list top calls the subclass's
 * loadMore, and startRefreshing/finishRefreshing toggle the header spinner and the listener's
 * loading flag. The picker lives from onAttach to onDetach, and the views and listener exist only
 * after onViewCreated.
 */
package com.talnodex.geekchat.core.ui.fragment.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support2.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.picker.AttachmentImagePicker;
import com.talnodex.geekchat.core.picker.ImagePicker;
import com.talnodex.geekchat.core.picker.core.OnPickImageHandler;
import com.talnodex.geekchat.core.ui.widget.BootstrapEditText;
import com.talnodex.geekchat.core.ui.widget.HeaderOverScrollListener;
import com.talnodex.geekchat.core.ui.widget.OverScrollListView;
import com.talnodex.geekchat.core.utils.ImageUtils;
import com.talnodex.geekchat.core.utils.KeyBoard;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public abstract class BaseChatFragment<T> extends BaseListFragment<T> {

    /**
     * Created in onViewCreated, so startRefreshing and finishRefreshing must not run before the
     * view exists.
     */
    private HeaderOverScrollListener startScrollListener;

    /**
     * Header row inflated in onCreateView and added to the list in onViewCreated; visible only
     * while a refresh is running.
     */
    private View mLoadMoreProgress;

    private EditText mMessageText;
    private ImageButton mButtonPickImage;

    /**
     * Together with mImageBitmap this is the pending attachment; a non-null path is what makes the
     * attach button offer the replace/remove dialog.
     */
    private String mImagePath;
    private Bitmap mImageBitmap;

    private AttachmentImagePicker imagePicker;

    /**
     * Receives picker results; on error the button falls back to the attach icon and a warning is
     * shown.
     */
    private final OnPickImageHandler mPickImageDelegate = new OnPickImageHandler() {
        @Override
        public void onPickError(final String message) {
            mButtonPickImage.setImageResource(R.drawable.talkchain_icon_attach);
            showWarning(message);
        }

        @Override
        public void onPickImageFile(final String path) {
            // The path is stored before the existence check, so a missing file still leaves it set
            // while the bitmap keeps its earlier value.
            mImagePath = path;

            final File file = new File(mImagePath);

            if (file.exists()) {
                // Calculate inSampleSize
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills in the image size without allocating pixels, so the
                // sample size can be chosen for a 100 by 100 target before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                options.inSampleSize = ImageUtils.calculateInSampleSize(options, 100, 100);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                mImageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                // A null result means the file could not be decoded as an image.
                if (mImageBitmap == null) {
                    mButtonPickImage.setImageResource(R.drawable.talkchain_icon_attach);
                    showWarning(R.string.talkchain_warning_msg_no_image_for_chat);
                } else {
                    mButtonPickImage.setImageBitmap(mImageBitmap);
                }
            }
        }
    };

    protected void finishRefreshing() {
        super.finishRefreshing();

        // The loading flag is cleared so the next over-scroll can trigger loadMore again.
        startScrollListener.setLoading(false);
        mLoadMoreProgress.setVisibility(View.GONE);
    }

    protected EditText getMessageText() {
        return mMessageText;
    }

    protected abstract boolean loadMore();

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // All results go to the picker, which is only set between onAttach and onDetach.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The picker is bound to this fragment, so its result comes back through onActivityResult
        // above.
        imagePicker = new AttachmentImagePicker(activity, mPickImageDelegate, ImagePicker.fromFragment(this));
    }

    @Override
    public boolean onBackPressed() {
        // The keyboard is hidden before the parent decides whether the back press is consumed.
        KeyBoard.hide(getActivity());
        return super.onBackPressed();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Inflated with no parent so it stays detached until the list adds it as a header.
        mLoadMoreProgress = inflater.inflate(R.layout.talkchain_list_header, null, false);

        return inflater.inflate(R.layout.talkchain_fragment_list_view_chat, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        imagePicker = null;
    }

    @Override
    public void onLoadFinished(final Loader<List<T>> loader, final List<T> items) {
        super.onLoadFinished(loader, items);
    }

    public abstract void onSendMessage(String message, String imagePath, String thumbPath, Bitmap imageBitmap);

    @Override
    protected void onUpdateUI() {
        super.onUpdateUI();

        // A silenced user can neither type nor attach; both controls follow the same flag on every
        // UI update.
        final boolean enabled = !AppDelegate.getUserManager().getUser().isSilenced();
        mMessageText.setEnabled(enabled);
        mButtonPickImage.setEnabled(enabled);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mButtonPickImage = (ImageButton) view.findViewById(R.id.pic_image);
        // The layout must supply a BootstrapEditText with this id, or the cast fails.
        mMessageText = (BootstrapEditText) view.findViewById(R.id.message_edittext);

        mMessageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Focus is dropped at once when the activity refuses the action, which keeps the
                // keyboard from staying open.
                if (hasFocus && !getBaseActivity().canPerformActionWithWarning()) {
                    mMessageText.clearFocus();
                }
            }
        });

        mButtonPickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getBaseActivity().canPerformActionWithWarning()) {
                    // With an image already attached, a two-item dialog appears: index 0 picks
                    // again, any other index removes the attachment.
                    if (mImagePath != null) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                android.R.layout.select_dialog_item, Arrays.asList(
                                getString(R.string.talkchain_picker_select_image),
                                getString(R.string.talkchain_picker_remove_image)));

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                        alertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (which == 0) {
                                    dialog.dismiss();
                                    imagePicker.pick();
                                } else {
                                    // Removing clears both fields and restores the icon, so the
                                    // next tap picks directly.
                                    mImagePath = null;
                                    mImageBitmap = null;
                                    mButtonPickImage.setImageResource(R.drawable.talkchain_icon_attach);

                                    dialog.dismiss();
                                }
                            }
                        });

                        alertBuilder.show();
                    } else {
                        imagePicker.pick();
                    }
                }
            }
        });

        mMessageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    final String message = mMessageText.getText() != null ? mMessageText.getText().toString() : null;

                    // Non-empty text is sent with any attachment; with empty text but a path, the
                    // image is sent with a single space as its text.
                    if (!TextUtils.isEmpty(message)) {
                        String imageThumb = null;

                        if (mImageBitmap != null) {
                            // The thumbnail is saved under one fixed name in the picker directory,
                            // so each send writes to the same file name.
                            imageThumb = ImageUtils.saveBitmap(mImageBitmap,
                                    ImagePicker.directory(getActivity()), "attachment_thumb");
                        }

                        onSendMessage(message, mImagePath, imageThumb, mImageBitmap);

                        // After sending, the text, icon and pending attachment all reset so the
                        // next message starts empty.
                        mMessageText.getText().clear();
                        mButtonPickImage.setImageResource(R.drawable.talkchain_icon_attach);

                        mImagePath = null;
                        mImageBitmap = null;

                        return true;
                    } else if (!TextUtils.isEmpty(mImagePath)) {
                        String imageThumb = null;

                        if (mImageBitmap != null) {
                            imageThumb = ImageUtils.saveBitmap(mImageBitmap,
                                    ImagePicker.directory(getActivity()), "attachment_thumb");
                        }

                        onSendMessage(" ", mImagePath, imageThumb, mImageBitmap);

                        mMessageText.getText().clear();
                        mButtonPickImage.setImageResource(R.drawable.talkchain_icon_attach);

                        mImagePath = null;
                        mImageBitmap = null;

                        return true;
                    }

                    // Nothing to send, so false lets the editor apply its default handling.
                    return false;
                }

                return false;
            }
        });

        startScrollListener = new HeaderOverScrollListener() {
            @Override
            public boolean onLoadMore() {
                // The subclass's boolean result is returned straight to the over-scroll listener.
                return loadMore();
            }
        };

        // mListView from the parent must be an OverScrollListView, or this cast fails.
        final OverScrollListView listView = (OverScrollListView) mListView;
        listView.setOnOverScrollListener(startScrollListener);
        // Added as a non-selectable header so the spinner row sits above the oldest messages.
        listView.addHeaderView(mLoadMoreProgress, null, false);
    }

    protected void startRefreshing() {
        super.startRefreshing();

        // Marks the listener as loading so repeated over-scrolls don't start another load until
        // finishRefreshing clears it.
        startScrollListener.setLoading(true);
        mLoadMoreProgress.setVisibility(View.VISIBLE);
    }
}

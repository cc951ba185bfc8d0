/*
 * Builds a form in code with a name field and a create button. A tap trims the name and warns if
 * it is empty, then asks the host activity whether the action may proceed. If it may, it sends a
 * PutGroup request created by the current user. Replies are listened for only between onStart and
 * onStop. A handled success clears the field, and every handled response is passed to the parent
 * fragment when the parent implements NewDiscussionDelegate.
 */
package com.talnodex.geekchat.core.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.api.client.RequestType;
import com.talnodex.geekchat.core.api.client.SimpleClientAPIListener;
import com.talnodex.geekchat.core.api.model.request.RequestBuilder;
import com.talnodex.geekchat.core.api.model.response.Group;
import com.talnodex.geekchat.core.api.model.response.Response;

/**
 * Creates a discussion from a name and hands the server's group to the parent fragment.
 */
public class NewDiscussionFragment extends BaseFragment {
    private static final String TAG_PUT_GROUP = "NewDiscussionFragment_PUT_GROUP";

    /**
     * Implemented by a parent that wants the created group. It is found through getParentFragment,
     * so this fragment must be nested as a child fragment to reach it.
     */
    public interface NewDiscussionDelegate {
        void onRetrieveNewGroup(Group group);
    }

    /**
     * Created in onCreateView; both the click handler and the API listener read it.
     */
    private EditText nameText;

    private final SimpleClientAPIListener apiListener = new SimpleClientAPIListener() {
        @Override
        protected void init() {
            addSubscription(TAG_PUT_GROUP);
        }

        @Override
        protected void onAPIResult(String tag, Response response) {
            // Only a success clears the typed name, so after a failure the user can retry without
            // typing it again.
            if (response.isSuccess()) {
                nameText.setText("");
            }
            // Without a delegate parent the result is dropped here.
            if (getParentFragment() instanceof NewDiscussionDelegate) {
                ((NewDiscussionDelegate) getParentFragment()).onRetrieveNewGroup((Group) response);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        nameText = new EditText(getActivity());
        nameText.setHint(R.string.talkchain_hint_discussion_name);
        layout.addView(nameText);
        Button create = new Button(getActivity());
        create.setText(R.string.talkchain_button_create);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDiscussion();
            }
        });
        layout.addView(create);
        return layout;
    }

    private void createDiscussion() {
        // Trimming makes a name of only spaces count as empty: "   " becomes "" and triggers the
        // warning instead of a request.
        String name = nameText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showWarning(R.string.talkchain_warning_empty_discussion_name);
        } else if (getBaseActivity().canPerformActionWithWarning()) {
            RequestBuilder.GroupBuilder builder = RequestBuilder.getGroupBuilder();
            builder.setCreatedBy(AppDelegate.getUserManager().getUser().getId());
            builder.setName(name);
            AppDelegate.getAPIClient().request(RequestType.PutGroup, builder.build(), TAG_PUT_GROUP);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppDelegate.getAPIClient().registerListener(apiListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppDelegate.getAPIClient().unregisterListener(apiListener);
    }
}

/*
 * Runs the chat of one discussion group, whose id and name come from the arguments as "_id" and
 * "name". The messages shown come from the local data context and reload when it broadcasts
 * ACTION_DISCUSSION_MESSAGES. The server is used only to fetch older pages and to post new
 * messages, and every successful answer is written into the data context. A post also records the
 * group among the user's groups. For a message with pictures, it uploads the image and the
 * thumbnail under the new message's id.
 */
package com.talnodex.geekchat.core.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.api.client.RequestType;
import com.talnodex.geekchat.core.api.client.SimpleClientAPIListener;
import com.talnodex.geekchat.core.api.model.request.RequestBuilder;
import com.talnodex.geekchat.core.api.model.response.Message;
import com.talnodex.geekchat.core.api.model.response.Response;
import com.talnodex.geekchat.core.api.model.response.ResponseList;
import com.talnodex.geekchat.core.dao.DataContext;
import com.talnodex.geekchat.core.dao.UserDiscussionGroup;
import com.talnodex.geekchat.core.ui.fragment.core.BaseChatFragment;
import com.talnodex.geekchat.core.utils.AWSImageManager;

import java.util.List;

/**
 * The chat of one discussion group (the group's bundle is the argument).
 */
public class DiscussionFragment extends BaseChatFragment<Message> {
    private static final String TAG_PUT_MESSAGE = "DiscussionFragment_PUT_MESSAGE";
    private static final String TAG_GET_MESSAGES = "DiscussionFragment_GET_MESSAGES";

    /**
     * A single listener handles both tags and tells the answers apart by request type instead of
     * by tag.
     */
    private final SimpleClientAPIListener apiListener = new SimpleClientAPIListener() {
        @Override
        protected void init() {
            addSubscription(TAG_PUT_MESSAGE);
            addSubscription(TAG_GET_MESSAGES);
        }

        @Override
        protected void onAPIResult(String tag, Response response) {
            // Fetched messages are stored one by one. The refreshing flag is cleared whether or
            // not the fetch succeeded, so loadMore can ask again.
            if (response.getRequestType() == RequestType.GetMessages) {
                if (response.isSuccess()) {
                    for (Message message : (ResponseList<Message>) response) {
                        AppDelegate.getDataContext().insertDiscussionMessage(message);
                    }
                }
                if (getView() != null) {
                    finishRefreshing();
                }
            } else if (response.isSuccess()) {
                Message message = (Message) response;
                AppDelegate.getDataContext().insertDiscussionMessage(message);
                // A group the user has written in is stored as one of the user's groups, with the
                // display name from the arguments.
                AppDelegate.getDataContext().insertUserGroup(new UserDiscussionGroup(getGroupId(),
                        getArguments().getString("name")));
                // The metadata set in onSendMessage comes back with the response. This is how the
                // local image paths reach this point once the server has given the message its id.
                Bundle metadata = response.getRequestMetadata();
                if (metadata.getString("imagePath") != null) {
                    AWSImageManager.uploadImageFullForId(metadata.getString("imagePath"), message.getId(), true);
                }
                if (metadata.getString("thumbPath") != null) {
                    AWSImageManager.uploadImageForId(metadata.getString("thumbPath"), message.getId(), true);
                }
            } else if (getActivity() != null) {
                showWarning(response.toString());
            }
        }
    };

    /**
     * Requires arguments holding "_id"; every request and local query on this screen is keyed by
     * it.
     */
    private String getGroupId() {
        return getArguments().getString("_id");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not just its view, so the reply to a message
        // sent just before leaving is still stored.
        AppDelegate.getAPIClient().registerListener(apiListener);
    }

    @Override
    public void onDestroy() {
        AppDelegate.getAPIClient().unregisterListener(apiListener);
        super.onDestroy();
    }

    @Override
    protected List<Message> loadItems() {
        return AppDelegate.getDataContext().getDiscussionMessages(getGroupId());
    }

    @Override
    protected String[] getWatchedActions() {
        return new String[] {DataContext.ACTION_DISCUSSION_MESSAGES};
    }

    @Override
    public void onSendMessage(String message, String imagePath, String thumbPath, Bitmap imageBitmap) {
        // The image paths are not part of the message request. They travel in the metadata and are
        // uploaded after the reply supplies the message id.
        RequestBuilder.MessageBuilder builder = RequestBuilder.getMessageBuilder();
        builder.setPathIds(getGroupId());
        builder.setCreatedBy(AppDelegate.getUserManager().getUser().getId());
        builder.setContent(message);
        Bundle metadata = new Bundle();
        metadata.putString("imagePath", imagePath);
        metadata.putString("thumbPath", thumbPath);
        builder.setMetadata(metadata);
        AppDelegate.getAPIClient().request(RequestType.PutMessage, builder.build(), TAG_PUT_MESSAGE);
    }

    /** Asks for the messages before the oldest one shown; false while a load is running. */
    @Override
    protected boolean loadMore() {
        if (isRefreshing()) {
            return false;
        }
        RequestBuilder.MessageBuilder builder = RequestBuilder.getMessageBuilder();
        builder.setPathIds(getGroupId());
        // The cutoff is the create date of the adapter's item 0, so the server is asked for
        // messages before it. With an empty list the current time is used, which asks for the
        // latest page.
        builder.setBefore(mAdapter.isEmpty() ? System.currentTimeMillis() : mAdapter.getItem(0).getCreateDate()
                .getTime());
        AppDelegate.getAPIClient().request(RequestType.GetMessages, builder.build(), TAG_GET_MESSAGES);
        // Set once the request is out, so further calls return false and send no duplicate fetch
        // until the answer clears the flag.
        startRefreshing();
        return true;
    }
}

/*
 * Shows the More tab with the user's avatar, name and status line, three notification switches,
 * and rows that open other screens through a GeekAppNavigator delegate taken from the parent
 * fragment, else the activity, else GeekAppNavigator.NULL. On creation it also makes sure the user
 * holds a coins swag. It fetches the user's swags, and if none has type 2 it fetches active coin
 * swags, takes the id whose sku is "coin" and adds that swag to the user. Each step is triggered
 * by a response reaching mApiListener, which is registered only between onStart and onStop. Switch
 * changes are saved in UserManager and then sent to the server as device settings.
 */
package com.talnodex.geekchat.core.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.UserManager;
import com.talnodex.geekchat.core.api.client.RequestType;
import com.talnodex.geekchat.core.api.client.SimpleClientAPIListener;
import com.talnodex.geekchat.core.api.model.request.APIRequest;
import com.talnodex.geekchat.core.api.model.request.RequestBuilder;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.api.model.response.Response;
import com.talnodex.geekchat.core.api.model.response.ResponseList;
import com.talnodex.geekchat.core.api.model.response.SwagContent;
import com.talnodex.geekchat.core.api.model.response.UserSwagContent;
import com.talnodex.geekchat.core.ui.ApplicationPager;
import com.talnodex.geekchat.core.ui.fragment.dialog.ButtonDialogFragment;
import com.talnodex.geekchat.core.ui.fragment.dialog.IDialogListener;
import com.talnodex.geekchat.core.utils.AppUtils;
import com.talnodex.geekchat.core.utils.DateUtils;
import com.talnodex.geekchat.core.utils.GCMUtils;
import com.talnodex.geekchat.core.utils.ImageHelper;
import com.talnodex.geekchat.core.utils.logs.L;
import com.talnodex.geekchat.sdk.TalkChain;

public class MoreTabFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * COINS_TYPE filters the GetSwags request, and SWAG_TYPE is matched against the user's swags
     * in fillCoins. Both are 2, and SWAG_STATUS is the status filter for GetSwags.
     */
    private static final int COINS_TYPE = 2;
    private static final int SWAG_STATUS = 1;
    private static final int SWAG_TYPE = 2;

    /**
     * The same tags are passed to each request and subscribed in mApiListener.init, which ties
     * each answer to this fragment's listener.
     */
    private static final String TAG_ADD_USER_COINS = "coins_add";
    private static final String TAG_GET_USER_COINS = "coins_get_user_coins";
    private static final String TAG_SWAG_ID = "coins_swag_id";
    private final String TAG_UPDATE_NOTIFICATION = "more_tab_update_notificztion";

    private GeekAppNavigator mDelegate;
    private ImageView mUserAvatarImage;
    private TextView mUserName;
    private TextView mUserStatus;
    private UserManager mUserManager;

    private Switch switchDirectMessages;
    private Switch switchLikesAndFollows;
    private Switch switchDiscussions;
    private View disableCommunityLayout;

    /**
     * This is written by setSwagId from a GetSwags answer and read by addUserCoinsSwagReq. It
     * stays null until a swag with sku "coin" arrives.
     */
    private String swagId;

    /**
     * Runs right after setSwagId for each GetSwags answer. The request carries the current user id
     * as path id and whatever swagId holds at that moment.
     */
    private void addUserCoinsSwagReq() {
        final RequestBuilder.SwagBuilder builder = RequestBuilder.getSwagBuilder();
        builder.setPathIds(AppDelegate.getUserManager().getUser().getId());
        builder.setQuantity(0);
        builder.setExpires("77777");
        builder.setSwag(swagId);

        final APIRequest req = builder.build();
        AppDelegate.getAPIClient().request(RequestType.AddUserSwag, req, TAG_ADD_USER_COINS);
    }

    /**
     * A single user swag of SWAG_TYPE is enough to skip the chain. An empty list starts it.
     */
    private void fillCoins(final ResponseList<UserSwagContent> response) {
        boolean hasCoinsSwag=false;
        for(final UserSwagContent userSwag : response) {
            if (userSwag.getSwag().getType() == SWAG_TYPE) {
                hasCoinsSwag=true;
            }
        }
        if (!hasCoinsSwag) {
            // The coins swag id is asked for first; the swag is added when GetSwags answers.
            getCoinsSwagId();
        }
    }

    /**
     * Requests swags with status 1 and type 2. The answer arrives in mApiListener as GetSwags.
     */
    private void getCoinsSwagId() {
        final RequestBuilder.SwagBuilder builder = RequestBuilder.getSwagBuilder();
        builder.setStatus(SWAG_STATUS);
        builder.setType(COINS_TYPE);
        final APIRequest req = builder.build();
        AppDelegate.getAPIClient().request(RequestType.GetSwags, req, TAG_SWAG_ID);
    }

    private void getUserSwagReq() {
        final APIRequest.Builder builder = RequestBuilder.getBuilder();
        builder.setPathIds(AppDelegate.getUserManager().getUser().getId());
        final APIRequest apiRequest = builder.build();
        AppDelegate.getAPIClient().request(RequestType.GetUserSwags, apiRequest, TAG_GET_USER_COINS);
    }

    /**
     * Opens the app's store page through a market: URI. Any exception, such as no activity
     * handling the URI, is logged instead of propagating.
     */
    private void reviewApp() {
        try {
            final String url = "market://details?id=" + getActivity().getPackageName();
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * If several swags have sku "coin", the last one in the list wins. If none matches, swagId
     * keeps its previous value.
     */
    private void setSwagId(final ResponseList<SwagContent> response) {
        for(final SwagContent swag : response) {
            if (swag.getSku().equals("coin")) {
                swagId = swag.getId();
            }
        }
    }

    /**
     * These codes match the cases in MainTabHostFragment.onShowAppAction. Passing null means the
     * target screens get null arguments.
     */
    private void showBadgesPage() {
        mDelegate.onShowAppAction(107, null);
    }

    private void showCoinsPage() {
        mDelegate.onShowAppAction(102, null);
    }

    private void showDebugInformation() {
        mDelegate.onShowAppAction(113, null);
    }

    private void showHelpAndFaqPage() {
        mDelegate.onShowAppAction(109, null);
    }

    private void showMyInterestsPage() {
        mDelegate.onShowAppAction(112, null);
    }

    private void showProfilePage() {
        ApplicationPager.openProfile(getActivity(), AppDelegate.getUserManager().getUser().toBundle());
    }

    private void showTermsOfUsePage() {
        mDelegate.onShowAppAction(110, null);
    }

    /**
     * All three switches are read on every change, whichever one fired. The values are saved
     * locally first, then sent as 1/0 flags with the GCM registration id.
     */
    private void updateNotifications() {
        mUserManager.setNotificationStatusDms(switchDirectMessages.isChecked());
        mUserManager.setNotificationStatusGroups(switchDiscussions.isChecked());
        mUserManager.setNotificationStatusInteractions(switchLikesAndFollows.isChecked());
        mUserManager.save();

        final RequestBuilder.DeviceSettingsBuilder builder = RequestBuilder.getDeviceSettingsBuilder();
        builder.setNotificationStatusDms(switchDirectMessages.isChecked() ? 1 : 0);
        builder.setNotificationStatusGroups(switchDiscussions.isChecked() ? 1: 0);
        builder.setNotificationStatusInteraction(switchLikesAndFollows.isChecked() ? 1: 0);
        builder.setNotificationToken(GCMUtils.getRegistrationId(getActivity()));

        AppDelegate.getAPIClient().request(RequestType.UpdateDeviceSettings, builder.build(), TAG_UPDATE_NOTIFICATION);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.talkchain_title_tab_more);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A parent fragment that implements GeekAppNavigator takes precedence over the activity.
        // NULL is used when neither does, so mDelegate is never null after attach.
        if (getParentFragment() instanceof GeekAppNavigator) {
            mDelegate = (GeekAppNavigator) getParentFragment();
        } else if (getActivity() instanceof GeekAppNavigator) {
            mDelegate = (GeekAppNavigator) getActivity();
        } else {
            mDelegate = GeekAppNavigator.NULL;
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Any of the three switches triggers a full update of all three settings.
        updateNotifications();
    }

    @Override
    public final void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.more_row_myinterests) {
            showMyInterestsPage();
        } else if (id == R.id.more_row_coin) {
            showCoinsPage();
        } else if (id == R.id.more_user_info_container) {
            // The profile opens only when the base activity allows the action. Otherwise that call
            // shows its warning.
            if (getBaseActivity().canPerformActionWithWarning()) {
                showProfilePage();
            }
        } else if (id == R.id.more_row_badges) {
            showBadgesPage();
        } else if (id == R.id.more_help_and_faq) {
            showHelpAndFaqPage();
        } else if (id == R.id.more_submit_support_ticket) {
            AppUtils.sendSupportEmail(getActivity(), null);
        } else if (id == R.id.more_review_app) {
            reviewApp();
        } else if (id == R.id.more_terms_of_use) {
            showTermsOfUsePage();
        } else if (id == R.id.more_debug) {
            showDebugInformation();
        } else if (id == R.id.more_disable_community) {
            // Yes/No confirmation with button keys "ok" and "cancel".
            new ButtonDialogFragment.Builder(getString(R.string.talkchain_label_more_disable_community), getString(R.string.talkchain_message_disable_community))
                    .addButton("ok", getString(R.string.talkchain_button_yes))
                    .addButton("cancel", getString(R.string.talkchain_button_no))
                    .setListener(new IDialogListener() {
                        @Override
                        public void onDialogAction(final String dialogTag, final String buttonKey) {
                            // Only "ok" disables the community.
                            if(buttonKey.equals("ok")) {
                                TalkChain.setTalkChainCommunityEnabled(false);
                                getBaseActivity().showWarning(R.string.talkchain_message_community_disabled);
                            }
                        }
                    })
                    .showDialog(getActivity());
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UserManager is cached for the switches and cleared in onDestroy. The swag check starts
        // here, once per fragment instance, and its answer is handled by mApiListener.
        mUserManager = AppDelegate.getUserManager();
        getUserSwagReq();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.talkchain_fragment_more, container, false);

        mUserAvatarImage = (ImageView) rootView.findViewById(R.id.iv_user_photo);
        mUserName = (TextView) rootView.findViewById(R.id.tv_user_name);
        mUserStatus = (TextView) rootView.findViewById(R.id.tv_user_status);

        switchDirectMessages = (Switch) rootView.findViewById(R.id.switch_direct_messages);
        switchLikesAndFollows = (Switch) rootView.findViewById(R.id.switch_likes_and_follows);
        switchDiscussions = (Switch) rootView.findViewById(R.id.switch_discussions);
        disableCommunityLayout = rootView.findViewById(R.id.more_disable_community);

        // Initial states are set before the listeners are attached, so loading them does not call
        // updateNotifications.
        switchDirectMessages.setChecked(mUserManager.isNotificationStatusDms());
        switchLikesAndFollows.setChecked(mUserManager.isNotificationStatusInteractions());
        switchDiscussions.setChecked(mUserManager.isNotificationStatusGroups());

        switchDirectMessages.setOnCheckedChangeListener(this);
        switchLikesAndFollows.setOnCheckedChangeListener(this);
        switchDiscussions.setOnCheckedChangeListener(this);

        // The virtual store section is shown only when coins are enabled in the constants.
        rootView.findViewById(R.id.virtualStoreLayout).setVisibility(AppDelegate.getInstance().getConstants().isCoinsEnabled() ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.more_row_coin).setOnClickListener(this);
        rootView.findViewById(R.id.more_row_badges).setOnClickListener(this);

        rootView.findViewById(R.id.more_user_info_container).setOnClickListener(this);

        rootView.findViewById(R.id.more_help_and_faq).setOnClickListener(this);
        rootView.findViewById(R.id.more_submit_support_ticket).setOnClickListener(this);
        rootView.findViewById(R.id.more_review_app).setOnClickListener(this);
        rootView.findViewById(R.id.more_terms_of_use).setOnClickListener(this);

        rootView.findViewById(R.id.more_row_myinterests).setOnClickListener(this);

        rootView.findViewById(R.id.more_debug).setOnClickListener(this);

        disableCommunityLayout.setOnClickListener(this);

        // The disable-community row is shown only when AppDelegate reports SDK mode.
        if(AppDelegate.getInstance().isSdk()) {
            disableCommunityLayout.setVisibility(View.VISIBLE);
        } else {
            disableCommunityLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        mUserManager = null;
        super.onDestroy();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Resetting to NULL keeps row clicks after detach from reaching the old parent or
        // activity.
        mDelegate = GeekAppNavigator.NULL;
    }

    private final SimpleClientAPIListener mApiListener = new SimpleClientAPIListener() {

        @Override
        protected void init() {
            addSubscription(TAG_GET_USER_COINS);
            addSubscription(TAG_UPDATE_NOTIFICATION);
            addSubscription(TAG_ADD_USER_COINS);
            addSubscription(TAG_SWAG_ID);
        }

        @Override
        protected void onAPIResult(final String requestTag, final Response response) {
            // Dispatch uses the response's request type, not requestTag. The casts assume GetSwags
            // and GetUserSwags answers are ResponseLists of those element types.
            final RequestType requestType = response.getRequestType();
            switch (requestType) {
                case UpdateDeviceSettings:
                    if (response.isSuccess()) {
                        L.d("UpdateDeviceSettings success");
                    } else {
                        L.d("UpdateDeviceSettings fail");
                    }
                    break;
                // The add request goes out as soon as the id is set, even when no coin swag
                // matched.
                case GetSwags:
                    setSwagId((ResponseList<SwagContent>) response);
                    addUserCoinsSwagReq();
                    break;
                case GetUserSwags:
                    fillCoins((ResponseList<UserSwagContent>) response);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered here and unregistered in onStop, so API answers reach this
        // fragment only while it is started.
        AppDelegate.getAPIClient().registerListener(mApiListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppDelegate.getAPIClient().unregisterListener(mApiListener);
    }

    @Override
    protected final void onUpdateUI() {
        super.onUpdateUI();
        final MainUser mainUser = AppDelegate.getUserManager().getUser();
        // With no user, the header views keep their current content. Guests get a fixed label
        // instead of a username, and the status line is built from the user's create date.
        if (mainUser != null) {
            ImageHelper.displayAvatarImage(mainUser.getThumbImgUrl(), mUserAvatarImage);
            if (mainUser.isGuest()) {
                mUserName.setText(getString(R.string.talkchain_guest_user));
            } else {
                mUserName.setText(mainUser.getUsername());
            }
            mUserStatus.setText(DateUtils.generateTimeTextForUser(getResources(), mainUser.getCreateDate()));
        }
    }
}

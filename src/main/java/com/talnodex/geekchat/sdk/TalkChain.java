/*
 * TalkChain is the entry point a host app uses to embed community chat. Static initialize must run
 * once per process to configure AppDelegate, and newInstance must then be called per Activity.
 * startSession registers an API listener plus notification and connectivity receivers and starts
 * an AppDelegate session, whose listener stores the community that every later call checks through
 * ensureSessionReady. Requests carry their arguments in a Bundle as metadata, and apiListener
 * routes each reply by request type and tag, chaining guest-user creation, group lookup or
 * creation, and screen launches. stopSession undoes startSession and must only follow it.
 */
package com.talnodex.geekchat.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.AppSession;
import com.talnodex.geekchat.core.Constants;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.UserManager;
import com.talnodex.geekchat.core.api.client.RequestType;
import com.talnodex.geekchat.core.api.client.SimpleClientAPIListener;
import com.talnodex.geekchat.core.api.model.request.APIRequest;
import com.talnodex.geekchat.core.api.model.request.RequestBuilder;
import com.talnodex.geekchat.core.api.model.response.Community;
import com.talnodex.geekchat.core.api.model.response.Group;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.api.model.response.Response;
import com.talnodex.geekchat.core.picker.ImagePicker;
import com.talnodex.geekchat.core.ui.activity.DiscussionActivity;
import com.talnodex.geekchat.core.ui.activity.MainActivity;
import com.talnodex.geekchat.core.ui.activity.SplashActivity;
import com.talnodex.geekchat.core.utils.AWSImageManager;
import com.talnodex.geekchat.core.utils.GCMUtils;
import com.talnodex.geekchat.core.utils.ImageUtils;
import com.talnodex.geekchat.core.utils.logs.AndroidLogger;
import com.talnodex.geekchat.core.utils.logs.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TalkChain {
	public static final String SDK_VERSION = "1.0.0";

	/**
	 * These statics are shared by every instance: initialize sets apiKey, and any instance's
	 * communityReady sets community and isValidCommunity.
	 */
	private static String apiKey;
	private static Community community;
	/**
	 * Never reset, so a second initialize call throws for the rest of the process.
	 */
	private static boolean initialized;
	private static boolean isValidCommunity;
	/**
	 * Static counter shared across instances, so the bubble appears when the count goes from 0 to
	 * 1 and hides when it returns to 0; two showChatHead calls then one hideChatHead leave it at 1
	 * and the bubble stays.
	 */
	private static final AtomicInteger chatHeadsCount = new AtomicInteger();

	/**
	 * Compared against apiKey in initialize: the staging key selects StagingSDKConstants, and
	 * either key logs the test-key warning.
	 */
	private static final String DEBUG_API_KEY = "YOUR_DEBUG_API_KEY";
	private static final String STAGING_API_KEY = "YOUR_STAGING_API_KEY";

	/**
	 * Name of the private SharedPreferences file; both keys below read as true until written.
	 */
	private static final String KEY_TALKCHAIN_COMMUNITY_SETTINGS = "talkchain_community_settings";
	private static final String KEY_TALKCHAIN_COMMUNITY_ENABLED = "talkchain_community_enabled";
	private static final String KEY_TALKCHAIN_BANNER_ENABLED = "talkchain_banner_enabled";

	/**
	 * Every tag is subscribed in apiListener.init; the two GetAltGroup tags tell the
	 * openDiscussion and getDiscussion flows apart, since they share one request type.
	 */
	private static final String TAG_GET_COMMUNITY = "TalkChainSDK_Get_CommunityRequest";
	private static final String TAG_GET_ALT_GROUP = "TalkChainSDK_GET_ALT_GROUP";
	private static final String TAG_GET_ALT_GROUP_FOR_GET_DISCUSSION = "TalkChainSDK_GET_ALT_GROUP_FOR_GET_DISCUSSION";
	private static final String TAG_PUT_ALT_GROUP = "TalkChainSDK_PUT_ALT_GROUP";
	private static final String TAG_GET_USER = "TalkChainSDK_GET_USER";
	private static final String TAG_PUT_USER = "TalkChainSDK_PUT_USER";
	private static final String TAG_UPDATE_DEVICE_SETTINGS = "TalkChainSDK_UpdateDeviceSettings";

	private static final String TAG = TalkChain.class.getSimpleName();

	/**
	 * True only when startSession found the device online; stopSession releases the binding only
	 * if set, and the connectivity receiver retries while it is false.
	 */
	private boolean sessionStarted;
	private Context activityContext;
	/**
	 * Replaced by startSession and reset to TalkChainListener.NULL by stopSession.
	 */
	private TalkChainListener listener = TalkChainListener.NULL;
	private ConnectivityChangedReceiver connectivityChangedReceiver = new ConnectivityChangedReceiver(this);
	/**
	 * Set on a successful PutUser reply; its sessionReady reopens the discussion that triggered
	 * guest-user creation.
	 */
	private AppDelegate.SessionListener createUserSessionListener;
	private AppDelegate.SessionListener appDelegateSessionListener = new AppDelegateSessionListener();
	/**
	 * Entries are removed when their GetAltGroup reply arrives. The map holds keys weakly; the
	 * request keeps the key string in its metadata, so an entry stays until its reply.
	 */
	private WeakHashMap<String, TalkChainDiscussionListener> discussionListeners = new WeakHashMap<String, TalkChainDiscussionListener>();

	/**
	 * On any action in registerNotificationReceiver's filter, pushes the current unread count to
	 * both the host listener and the chat-head badge.
	 */
	private final BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			listener.talkChainReceivedNotification(AppDelegate.getDataContext().getUnreadActivities());
			TalkChainChatHead.updateNotificationBadge(AppDelegate.getDataContext().getUnreadActivities());
		}
	};

	private final SimpleClientAPIListener apiListener = new SimpleClientAPIListener() {
		protected void init() {
			this.addSubscription(TAG_GET_COMMUNITY);
			this.addSubscription(TAG_GET_ALT_GROUP);
			this.addSubscription(TAG_GET_ALT_GROUP_FOR_GET_DISCUSSION);
			this.addSubscription(TAG_PUT_ALT_GROUP);
			this.addSubscription(TAG_GET_USER);
			this.addSubscription(TAG_PUT_USER);
			this.addSubscription(TAG_UPDATE_DEVICE_SETTINGS);
		}

		// The metadata is read once and then cleared on the response; the final local is what the
		// PutUser session listener later uses.
		protected void onAPIResult(String tag, final Response response) {
			final Bundle metaData = response.getRequestMetadata();
			response.setRequestMetadata(null);
			RequestType requestType = response.getRequestType();

			switch (requestType) {

			// A TAG_GET_ALT_GROUP reply comes from openDiscussion: success opens the chat, and any
			// failure creates the group from the same metadata. Every other tag here belongs to
			// getDiscussion.
			case GetAltGroup:
				if (tag.equals(TAG_GET_ALT_GROUP)) {
					if (response.isSuccess()) {
						Group group = (Group) response;
						onGroupReceived(group);
					} else {
						createGroup(metaData);
					}
				} else {
					String listenerKey = metaData.getString("listenerKey");

					if (!TextUtils.isEmpty(listenerKey)) {
						TalkChainDiscussionListener discussionListener = discussionListeners.get(listenerKey);

						if (discussionListener != null) {
							// Removed before the callback, so each listener is answered at most
							// once.
							discussionListeners.remove(listenerKey);
							if (response.isSuccess()) {
								Group result = (Group) response;
								// Hashtable rejects null keys and values, so each getter below
								// must yield a non-null value for put to succeed.
								Dictionary<String, Object> discussion = new Hashtable<String, Object>();
								discussion.put("_create_date", result.getCreateDate());
								discussion.put("_last_message_date", result.getLastMessageDate());
								discussion.put("member_count", result.getMemberCount());
								discussion.put("messages_count", result.getMessagesCount());
								discussion.put("name", result.getName());
								discussionListener.onSuccess(discussion);
							} else {
								discussionListener.onError(response.toString());
							}
						}
					}
				}

				break;
			// Reply to createGroup: the new group opens at once, then the image URL, which
			// openDiscussion may have defaulted to the community's discussion URL, is uploaded as
			// the group image.
			case PutGroup:
				if (response.isSuccess()) {
					Group group = (Group) response;
					onGroupReceived(group);
					String imageUrl = metaData.getString("imageUrl");

					if (!TextUtils.isEmpty(imageUrl)) {
						uploadGroupImage(group, imageUrl);
					}
				} else {
					error(response.toString());
				}

				break;
			// Reply to createGuestUser: the current user is replaced by the new one and a fresh
			// session starts; when it is ready, openDiscussion runs again and, now that a user
			// exists, takes the GetAltGroup path.
			case PutUser:

				if (response.isSuccess()) {
					AppDelegate.getInstance().invalidateCurrentUser(); // remove user
					MainUser user = (MainUser) response; // have user object with id
					AppDelegate.getUserManager().setUser(user);

					createUserSessionListener = new AppDelegate.SessionListener() {

						@Override
						public void userReady(MainUser user) {
							// nothing here.
						}

						@Override
						public void userBlocked(MainUser user) {
							// nothing here.
						}

						@Override
						public void sessionReady() {
							openDiscussion(metaData);
						}

						@Override
						public void onGCMTokenError(Exception e) {
						}

						@Override
						public void onApiError(Response response) {
							error(response.toString()); // here get error after create user.
						}

						@Override
						public void loginRequired() {
						}

						@Override
						public void communityReady(Community community) {
						}
					};
					AppDelegate.getInstance().startSession(createUserSessionListener);

				} else {
					error(response.toString());
				}

				break;
			// Only failures are reported; a successful settings update needs no follow-up.
			case UpdateDeviceSettings:
				if (!response.isSuccess()) {
					error(response.toString());
				}

				break;
			}
		}
	};

	/**
	 * Instances come only from newInstance, which guarantees an Activity context.
	 */
	private TalkChain() {
	}

	/**
	 * Runs only after a failed GetAltGroup for uniqueId. The whole metadata Bundle rides along
	 * again so the PutGroup reply can read imageUrl. Requires AppSession to hold a main user for
	 * createdBy.
	 */
	private void createGroup(Bundle metaData) {

		String uniqueId = metaData.getString("uniqueId");
		String name = metaData.getString("name");
		String contentSummary = metaData.getString("contentSummary");
		String contentUrl = metaData.getString("contentUrl");

		RequestBuilder.GroupBuilder groupBuilder = RequestBuilder.getGroupBuilder();
		groupBuilder.setCreatedBy(AppSession.getInstance().getMainUser().getId());
		groupBuilder.setAltId(uniqueId);
		groupBuilder.setName(name);
		groupBuilder.setContentSummary(contentSummary);
		groupBuilder.setContentUrl(contentUrl);
		groupBuilder.setMetadata(metaData);

		AppDelegate.getAPIClient().request(RequestType.PutGroup, groupBuilder.build(), TAG_PUT_ALT_GROUP);
	}

	/**
	 * The guest gets a generated username and a random UUID password. The metadata is attached so
	 * the PutUser reply can reopen the requested discussion.
	 */
	private void createGuestUser(Bundle metaData) {
		RequestBuilder.UserBuilder builder = RequestBuilder.getUserBuilder();
		builder.setUsername(UserManager.generateGuestUsername());
		builder.setPassword(UUID.randomUUID().toString());
		builder.setDeviceId(AppDelegate.getUserManager().getUDID());
		builder.setDeviceType(AppDelegate.getInstance().getConstants().getAndroidDeviceType());
		builder.setMetadata(metaData);
		AppDelegate.getAPIClient().request(RequestType.PutUser, builder.build(), TAG_PUT_USER);
	}

	/**
	 * Checks run in order and stop at the first failure, which is reported to the listener.
	 * community stays null until communityReady fires, so calls made before the session loads the
	 * community fail with COMMUNITY_NOT_YET_LOADED.
	 */
	private boolean ensureSessionReady() {
		boolean result = false;
		if (TextUtils.isEmpty(apiKey)) {
			listener.talkChainError(ErrorMessages.INVALID_INSTANCE_ERROR);
		} else if (community == null) {
			listener.talkChainError(ErrorMessages.COMMUNITY_NOT_YET_LOADED);
		} else if (!isValidCommunity) {
			listener.talkChainError(ErrorMessages.COMMUNITY_ERROR);
		} else {
			result = true;
		}

		return result;
	}

	private void error(String error) {
		listener.talkChainError(error);
	}

	private static SharedPreferences getTalkChainPrefs() {
		return AppDelegate.getInstance().getContext()
				.getSharedPreferences(KEY_TALKCHAIN_COMMUNITY_SETTINGS, Context.MODE_PRIVATE);
	}

	/**
	 * Throws on a null context, an empty key, or a repeat call. The key alone decides which
	 * Constants are built. initialized is set only after AppDelegate setup returns, with GCM
	 * disabled and SDK mode on.
	 */
	public static void initialize(Context context, String apiKey) {
		if (context == null) {
			throw new RuntimeException(ErrorMessages.INVALID_CONTEXT);
		}
		if (TextUtils.isEmpty(apiKey)) {
			throw new RuntimeException(ErrorMessages.INVALID_API_KEY);
		}
		if (initialized) {
			throw new RuntimeException(ErrorMessages.TALKCHAIN_ALREADY_INITIALIZED_ERROR);
		}
		TalkChain.apiKey = apiKey;
		Constants constants = null;
		if (apiKey.equals(STAGING_API_KEY)) {
			constants = new StagingSDKConstants(apiKey);
		} else {
			constants = new SDKConstants(apiKey);
		}

		AppDelegate.getInstance().initialize(context, constants);
		AppDelegate.getInstance().setReleaseLogger(new AndroidLogger());
		AppDelegate.getInstance().setGCMEnabled(false);
		AppDelegate.getInstance().setSdk(true);
		initialized = true;

		if (apiKey.equals(DEBUG_API_KEY) || apiKey.equals(STAGING_API_KEY)) {
			L.w(TAG, ErrorMessages.WARNING_TEST_API_KEY);
		}
	}

	/**
	 * Static, so it can be read before any instance exists; absent means enabled.
	 */
	public static boolean isTalkChainCommunityEnabled() {
		return getTalkChainPrefs().getBoolean(KEY_TALKCHAIN_COMMUNITY_ENABLED, true);
	}

	/**
	 * Requires an Activity because the instance starts activities and registers receivers on this
	 * context.
	 */
	public static TalkChain newInstance(Context activityContext) {
		if (activityContext == null || !(activityContext instanceof Activity)) {
			throw new RuntimeException(ErrorMessages.INVALID_CONTEXT);
		}
		TalkChain instance = new TalkChain();
		instance.activityContext = activityContext;
		return instance;
	}

	/**
	 * The group's Bundle plus a quick flag is sent to DiscussionActivity. FLAG_ACTIVITY_NEW_TASK
	 * with EXCLUDE_FROM_RECENTS keeps the chat screen out of the recent-apps list.
	 */
	private void onGroupReceived(Group group) {
		Bundle bundle = group.toBundle();
		Intent intent = new Intent(activityContext, DiscussionActivity.class);
		intent.putExtra("quick", true);
		intent.setAction("com.talnodex.geekchat.intent.action.DISCUSSION_CHAT").putExtras(bundle)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activityContext.startActivity(intent);
	}

	/**
	 * Unpacks the Bundle into the public overload, which repeats the readiness check and rebuilds
	 * the metadata.
	 */
	private void openDiscussion(Bundle metaData) {
		openDiscussion(metaData.getString("uniqueId"),
				metaData.getString("name"),
				metaData.getString("contentSummary"),
				metaData.getString("contentUrl"),
				metaData.getString("imageUrl"));
	}

	private void registerApiListener() {
		AppDelegate.getAPIClient().registerListener(apiListener);
	}

	/**
	 * Airplane-mode changes are watched as well as connectivity, since either can bring the
	 * network back.
	 */
	private void registerConnectivityReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		activityContext.registerReceiver(connectivityChangedReceiver, filter);
	}

	private void registerNotificationReceiver() {
		if (activityContext != null) {
			IntentFilter notificationsFilter = new IntentFilter("com.talnodex.geekchat.intent.action.DIRECT_MESSAGES");
			notificationsFilter.addAction("com.talnodex.geekchat.intent.action.DIRECT_MESSAGE_ADDED");
			notificationsFilter.addAction("com.talnodex.geekchat.intent.action.DIRECT_MESSAGE_REMOVED");
			notificationsFilter.addAction("com.talnodex.geekchat.intent.action.DIRECT_MESSAGE_UPDATED");

			notificationsFilter.addAction("com.talnodex.geekchat.intent.action.INTERACTIONS");
			notificationsFilter.addAction("com.talnodex.geekchat.intent.action.INTERACTION_ADDED");
			notificationsFilter.addAction("com.talnodex.geekchat.intent.action.INTERACTION_UPDATED");
			activityContext.registerReceiver(notificationsReceiver, notificationsFilter);
		}
	}

	public static void setTalkChainCommunityEnabled(boolean value) {
		// commit writes synchronously before returning.
		getTalkChainPrefs().edit().putBoolean(KEY_TALKCHAIN_COMMUNITY_ENABLED, value).commit();
	}

	private void unregisterApiListener() {
		AppDelegate.getAPIClient().unregisterListener(apiListener);
	}

	/**
	 * Android's unregisterReceiver throws for a receiver that was never registered, so these three
	 * calls rely on startSession having run first.
	 */
	private void unregisterConnectivityReceiver() {

		activityContext.unregisterReceiver(connectivityChangedReceiver);
	}

	private void unregisterNotificationListener() {
		activityContext.unregisterReceiver(notificationsReceiver);

	}

	/**
	 * Loads the image asynchronously through Universal Image Loader. On success, the full bitmap
	 * and a cropped thumbnail are saved under random file names and both are uploaded for the
	 * group id. Load failures and cancellations are ignored, leaving the group without an image.
	 */
	private void uploadGroupImage(final Group group, String imgUrl) {
		ImageLoader.getInstance().loadImage(imgUrl, new ImageLoadingListener() {

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					// crop size is capped at the image size so small images do not fail
					int cropWidth = Math.min(
							(int) activityContext.getResources().getDimension(R.dimen.talkchain_group_crop_width),
							loadedImage.getWidth());
					int cropHeight = Math.min(
							(int) activityContext.getResources().getDimension(R.dimen.talkchain_group_crop_height),
							loadedImage.getHeight());
					// The thumbnail is cut from the top-left corner; for example, a 200x100 crop
					// dimension on a 150x300 image gives a 150x100 thumbnail.
					Bitmap resizedThumb = Bitmap.createBitmap(loadedImage, 0, 0, cropWidth, cropHeight);
					String imgFullPath = ImageUtils.saveBitmap(loadedImage, ImagePicker.directory(activityContext), UUID
							.randomUUID().toString() + "_group");

					String imgThumbnailPath = ImageUtils.saveBitmap(resizedThumb,
							ImagePicker.directory(activityContext),
							UUID.randomUUID().toString() + "_group_thumb");

					AWSImageManager.uploadImageFullForId(imgFullPath, group.getId(), true);
					AWSImageManager.uploadImageForId(imgThumbnailPath, group.getId(), true);
				}
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	/**
	 * Stays true until showTalkChainBanner has run once.
	 */
	public boolean canShowTalkChainBanner() {
		return getTalkChainPrefs().getBoolean(KEY_TALKCHAIN_BANNER_ENABLED, true);
	}

	/**
	 * A random key links the reply to this listener. If the session is not ready, this listener is
	 * never called; the error goes to the TalkChainListener instead.
	 */
	public void getDiscussion(String uniqueId, TalkChainDiscussionListener listener) {
		if (ensureSessionReady()) {
			String listenerKey = UUID.randomUUID().toString();
			discussionListeners.put(listenerKey, listener);
			APIRequest.Builder builder = RequestBuilder.getBuilder();
			builder.setPathIds(uniqueId);
			Bundle metaData = new Bundle();
			metaData.putString("listenerKey", listenerKey);
			builder.setMetadata(metaData);

			AppDelegate.getAPIClient()
					.request(RequestType.GetAltGroup, builder.build(), TAG_GET_ALT_GROUP_FOR_GET_DISCUSSION);
		}
	}

	/**
	 * Decrements the shared count and hides the bubble on reaching zero. At zero it still hides
	 * the bubble but leaves the count at zero.
	 */
	public void hideChatHead() {
		synchronized (this) {
			if (chatHeadsCount.get() != 0) {
				if (chatHeadsCount.decrementAndGet() == 0) {
					TalkChainChatHead.hideChatBubble();
				}
			} else {
				TalkChainChatHead.hideChatBubble();

			}
		}
	}

	/**
	 * uniqueId and name must both be non-empty. An empty imageUrl falls back to the community's
	 * discussion URL, so a later PutGroup always has an image to upload.
	 */
	public void openDiscussion(String uniqueId, String name, String contentSummary, String contentUrl, String imageUrl) {
		if (ensureSessionReady()) {
			if (!TextUtils.isEmpty(uniqueId) && !TextUtils.isEmpty(name)) {
				String discussionImageUrl = TextUtils.isEmpty(imageUrl) ? community.getDiscussionUrl() : imageUrl;

				Bundle metaData = new Bundle();
				metaData.putString("uniqueId", uniqueId);
				metaData.putString("name", name);
				metaData.putString("contentSummary", contentSummary);
				metaData.putString("contentUrl", contentUrl);
				metaData.putString("imageUrl", discussionImageUrl);

				// Without a user the flow first creates a guest, and the PutUser reply re-enters
				// this method.
				if (!AppDelegate.getUserManager().hasUser()) {
					createGuestUser(metaData);
				} else {
					APIRequest.Builder builder = RequestBuilder.getBuilder();
					builder.setPathIds(uniqueId);
					builder.setMetadata(metaData);
					AppDelegate.getAPIClient().request(RequestType.GetAltGroup, builder.build(), TAG_GET_ALT_GROUP);
				}
			} else {
				listener.talkChainError(ErrorMessages.OPEN_DISCUSSION_ERROR);
			}
		}
	}

	/**
	 * The id is stored locally before the server update. A missing user is reported as
	 * NO_USER_ERROR.
	 */
	public void setGCMRegistrationId(String gcmRegistrationId) {
		if (ensureSessionReady()) {
			if (AppDelegate.getUserManager().hasUser()) {

				GCMUtils.setRegistrationId(AppDelegate.getInstance().getContext(), gcmRegistrationId);
				RequestBuilder.DeviceSettingsBuilder builder = RequestBuilder.getDeviceSettingsBuilder();
				builder.setNotificationToken(gcmRegistrationId);
				AppDelegate.getAPIClient().request(RequestType.UpdateDeviceSettings, builder.build(),
						TAG_UPDATE_DEVICE_SETTINGS);
			} else {
				error(ErrorMessages.NO_USER_ERROR);
			}
		}

	}

	/**
	 * Only the call that moves the count to 1 installs the click handler and shows the bubble;
	 * later calls just count. When the community is disabled, an error is reported but the count
	 * stays raised.
	 */
	public void showChatHead() {
		synchronized (this) {
			if (chatHeadsCount.incrementAndGet() == 1) {
				TalkChainChatHead.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ensureSessionReady()) {
							TalkChainChatHead.hideChatBubble();
							startTalkChainActivity();
						}
					}
				});
				if (isTalkChainCommunityEnabled()) {
					TalkChainChatHead.showChatBubble();
				} else {
					listener.talkChainError("talkchain community is disabled, ignoring showchatbubble");
				}
			}
		}
	}

	/**
	 * Opening the banner flips the preference, so canShowTalkChainBanner returns false from then
	 * on.
	 */
	public void showTalkChainBanner() {
		Intent intent = new Intent(activityContext, TalkChainBannerActivity.class);
		activityContext.startActivity(intent);
		getTalkChainPrefs().edit().putBoolean(KEY_TALKCHAIN_BANNER_ENABLED, false).commit();
	}

	/**
	 * Receivers are registered before the online check, so the connectivity receiver can retry a
	 * session that starts offline.
	 */
	public void startSession(TalkChainListener listener) {
		this.listener = listener;
		registerApiListener();
		registerNotificationReceiver();
		registerConnectivityReceiver();

		if (AppDelegate.getInstance().isOnline()) {
			AppDelegate.getInstance().getServiceManager().acquireBinding();
			AppDelegate.getInstance().bind();
			AppDelegate.getInstance().startSession(appDelegateSessionListener);
			sessionStarted = true;
		} else {
			error(ErrorMessages.NETWORK_REACHABILITY_ERROR);
		}
	}

	/**
	 * Users who exist and are not blocked go to MainActivity; everyone else, including users with
	 * no account, goes to SplashActivity.
	 */
	public void startTalkChainActivity() {
		if (ensureSessionReady()) {
			Intent intent = null;
			if (AppDelegate.getUserManager().hasUser() && !AppDelegate.getUserManager().getUser().isBlocked()) {
				intent = new Intent(activityContext, MainActivity.class);
			} else {
				intent = new Intent(activityContext, SplashActivity.class);
			}
			activityContext.startActivity(intent);
		}
	}

	/**
	 * The binding is released only when startSession acquired it, which keeps acquire and release
	 * paired.
	 */
	public void stopSession() {
		listener = TalkChainListener.NULL;
		unregisterApiListener();
		unregisterNotificationListener();
		unregisterConnectivityReceiver();

		if (sessionStarted) {
			AppDelegate.getInstance().getServiceManager().releaseBinding();
			AppDelegate.getInstance().unbind();
		}
		sessionStarted = false;
	}

	// Restarts a session that could not start while offline once the network is back.
	private static class ConnectivityChangedReceiver extends BroadcastReceiver {
		private TalkChain talkChain = null;

		public ConnectivityChangedReceiver(TalkChain talkChain) {
			this.talkChain = talkChain;
		}

		/**
		 * Acts only when online and no session started. stopSession runs first so startSession's
		 * registrations are not duplicated, and the listener is saved beforehand because
		 * stopSession resets it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppDelegate.getInstance().isOnline()) {
				if (!talkChain.sessionStarted) {
					TalkChainListener listener = talkChain.listener;
					talkChain.stopSession();
					talkChain.startSession(listener);
				}
			}
		}
	}

	/**
	 * Receives callbacks for the session started by startSession and turns them into host-listener
	 * calls.
	 */
	private class AppDelegateSessionListener implements AppDelegate.SessionListener {

		@Override
		public void userReady(MainUser user) {
			// nothing here.
		}

		@Override
		public void userBlocked(MainUser user) {
			// nothing here.
		}

		/**
		 * Readiness is always reported; the unread count is pushed only when a user exists and has
		 * more than zero unread activities.
		 */
		@Override
		public void sessionReady() {
			listener.talkChainIsReady();
			int unread = AppDelegate.getUserManager().hasUser() ? AppDelegate.getDataContext().getUnreadActivities()
					: 0;
			if (unread > 0) {
				listener.talkChainReceivedNotification(AppDelegate.getDataContext().getUnreadActivities());
				TalkChainChatHead.updateNotificationBadge(AppDelegate.getDataContext().getUnreadActivities());
			}
		}

		@Override
		public void onGCMTokenError(Exception ex) {
			// not used
		}

		/**
		 * A missing connection is checked first. After that, a failed GetCommunity request is
		 * reported as an invalid API key, and anything else as the response text.
		 */
		@Override
		public void onApiError(Response response) {
			if (response.hasNoConnection()) {
				error(ErrorMessages.NETWORK_REACHABILITY_ERROR);
			} else if (response.getRequestType() == RequestType.GetCommunity) {
				error(ErrorMessages.INVALID_API_KEY);
			} else {
				error(response.toString());
			}
		}

		@Override
		public void loginRequired() {
			listener.talkChainIsReady();
		}

		@Override
		public void communityReady(Community community) {
			TalkChain.community = community;
			isValidCommunity = true;
		}
	}

	/**
	 * Fixed texts passed to talkChainError or to the exceptions thrown by initialize and
	 * newInstance.
	 */
	private class ErrorMessages {
		private static final String INVALID_CONTEXT = "Context is invalid";
		private static final String INVALID_INSTANCE_ERROR = "Invalid Instance!";
		private static final String COMMUNITY_NOT_YET_LOADED = "Community not yet loaded!";
		private static final String COMMUNITY_ERROR = "Community Error";
		private static final String INVALID_API_KEY = "Invalid API Key";
		private static final String NOT_INITIALIZED_ERROR = "TalkChain is not initialized!";
		private static final String TALKCHAIN_ALREADY_INITIALIZED_ERROR = "TalkChain is already initialized!";
		private static final String SESSION_ALREADY_CREATED = "Session is already created.";
		private static final String NETWORK_REACHABILITY_ERROR = "No network connection!";
		private static final String OPEN_DISCUSSION_ERROR = "Open discussion error";
		private static final String NO_USER_ERROR = "no user exist!";
		private static final String WARNING_TEST_API_KEY = "This API key is for TESTING ONLY. Replace it before going live.";
	}
}

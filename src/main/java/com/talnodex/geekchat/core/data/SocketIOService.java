/*
 * Runs one Socket.IO connection as an Android service, keeps it joined to the current user's
 * discussion groups and to groups requested through intents, and turns named server events into
 * local data writes and broadcasts. Launcher sends intents to onStartCommand; a connect intent
 * calls close() then open(), which builds a fresh handler thread and socket and posts connect()
 * onto that thread. On connect, listenAll() rebuilds the group set when it is marked stale and
 * emits a join for each group. Incoming events go through handleIncomingEvent to a Command looked
 * up by lowercase event name. The handler, socket, isConnected and isWatchingChanged are shared
 * between the main thread, the io thread and socket callbacks.
 */
package com.talnodex.geekchat.core.data;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.api.model.response.BaseGroup;
import com.talnodex.geekchat.core.api.model.response.Directmessage;
import com.talnodex.geekchat.core.api.model.response.GuestUser;
import com.talnodex.geekchat.core.api.model.response.Interaction;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.api.model.response.Message;
import com.talnodex.geekchat.core.dao.User;
import com.talnodex.geekchat.core.utils.logs.L;
import com.google.gson2.JsonElement;
import com.google.gson2.JsonObject;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOService extends Service {

    private static final String TAG = SocketIOService.class.getSimpleName();

    private static final String ACTION_START_GROUP_CHAT_LISTEN =
            "com.talnodex.geekchat.intent.action.START_GROUP_CHAT_LISTEN";
    private static final String ACTION_START_USER_CHAT_LISTEN =
            "com.talnodex.geekchat.intent.action.START_USER_CHAT_LISTEN";
    private static final String ACTION_STOP_GROUP_CHAT_LISTEN =
            "com.talnodex.geekchat.intent.action.STOP_GROUP_CHAT_LISTEN";
    private static final String ACTION_STOP_USER_CHAT_LISTEN =
            "com.talnodex.geekchat.intent.action.STOP_USER_CHAT_LISTEN";

    private static final String ACTION_CONNECT = "com.talnodex.geekchat.intent.action.CONNECT_SOCKET_IO";

    private static final String EXTRA_ID = "data_id";
    private static final String EXTRA_NAME = "data_name";

    /**
     * The two placeholders are filled in open() with the device id and version code, while the
     * community id is appended once at class load; for example device "abc" and version 42 give
     * "&device_id=abc&device_version=42&community_id=" followed by that id.
     */
    private static final String QUERY_FORMAT =
            "&device_id=%s&device_version=%d&community_id=" +
                    AppDelegate.getInstance().getConstants().getCommunityId();

    /**
     * Read once when the class loads, so AppDelegate must already hold its constants by then.
     */
    private static final String HOST =
            AppDelegate.getInstance().getConstants().getApiSocketHost();

    /**
     * Keys must be lowercase, because handleIncomingEvent lowercases the incoming event name
     * before the lookup.
     */
    private final Map<String, Command> commandMap = new HashMap<>();

    /**
     * Groups derived from the user and the data context; rebuilt by listenAll only while
     * isWatchingChanged is true, with insertion order kept by the LinkedHashSet.
     */
    private final Set<ListenedGroup> listenedGroups =
            Collections.synchronizedSet(new LinkedHashSet<ListenedGroup>());

    /**
     * Groups added and removed by intents on the main thread and joined again on each listenAll,
     * so they are rejoined after every reconnect.
     */
    private final Set<ListenedGroup> localGroups =
            Collections.synchronizedSet(new LinkedHashSet<ListenedGroup>());

    private String applicationVersion;

    private String deviceId;

    private Handler handler;

    /**
     * Starts true so the first listenAll builds the group set; broadcasts set it and listenAll
     * clears it after a rebuild.
     */
    private volatile boolean isWatchingChanged = true;

    private final IBinder mBinder = new LocalBinder();

    private HandlerThread handlerThread;

    private SocketIO socketIO;

    private boolean isConnected = false;

    /**
     * Marks the group set stale and, only when a connection is up, schedules listenAll on the io
     * thread.
     */
    private final BroadcastReceiver updateListenersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isWatchingChanged = true;
            L.d(TAG, "onIntent() --- " + intent.getAction());

            // Reads the field once so the null check and the post act on the same handler even if
            // close() clears it meanwhile.
            Handler current = handler;
            if (isConnected && current != null) {
                current.post(new Runnable() {
                    @Override
                    public void run() {
                        listenAll();
                    }
                });
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // Asks the Java networking layer to prefer IPv4 addresses before any socket is opened.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        System.setProperty("java.net.preferIPv4Stack", "true");

        try {
            // A missing default SSL context is only logged, and the service goes on starting.
            SocketIO.setDefaultSSLSocketFactory(SSLContext.getDefault());
        } catch (NoSuchAlgorithmException e) {
            L.e(TAG, e);
        }

        deviceId = getUDID();
        // getAppVersion throws a RuntimeException when the package lookup fails, which aborts
        // onCreate.
        applicationVersion = getAppVersion();

        // These commands act on the user that is current when their event arrives.
        commandMap.put("blocked", new BlockedCommand(this));
        commandMap.put("silenced", new SilencedCommand(this));
        // When update checks are off, "upgrade" events find no command and are dropped.
        if (AppDelegate.getInstance().isCheckForUpdateEnabled()) {
            commandMap.put("upgrade", new UpgradeCommand(this));
        }
        // Each interaction event name gets its own InteractionCommand instance with identical
        // handling.
        commandMap.put("like", new InteractionCommand(this));
        commandMap.put("comment", new InteractionCommand(this));
        commandMap.put("follow", new InteractionCommand(this));
        commandMap.put("userscorereward", new InteractionCommand(this));
        commandMap.put("dailysession", new InteractionCommand(this));
        commandMap.put("newfriendgroup", new InteractionCommand(this));
        commandMap.put("ratchresponse", new InteractionCommand(this));

        commandMap.put("direct", new DirectMessageCommand());
        commandMap.put("message", new DiscussionMessageCommand());

        // Any of these three broadcasts marks the group set stale so the next listenAll rebuilds
        // it.
        IntentFilter intentFilter = new IntentFilter("com.talnodex.geekchat.intent.action.USER_DISCUSSION_GROUPS");
        intentFilter.addAction("com.talnodex.geekchat.intent.action.DIRECT_MESSAGES");
        intentFilter.addAction("com.talnodex.geekchat.intent.action.USER_CHANGED");

        registerReceiver(updateListenersReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // Unregistered first so no broadcast can post work onto a handler that close() is about to
        // quit.
        unregisterReceiver(updateListenersReceiver);

        close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Intents are handled only when there is no user or the user is not blocked; a blocked
            // user gets the superclass result and no action runs.
            if (getMainUser() == null || !getMainUser().isBlocked()) {
                if (intent != null) {
                    final String action = intent.getAction();

                    if (action != null) {
                        // Built for every action, including connect; since equality uses the id
                        // only, a stop intent removes a group whatever name it carries.
                        final LocalGroup localGroup = new LocalGroup(intent.getStringExtra(EXTRA_ID),
                                intent.getStringExtra(EXTRA_NAME));

                        if (action.equals(ACTION_START_GROUP_CHAT_LISTEN)) {
                            localGroups.add(localGroup);

                            // handler is created in open(), so a group intent before any connect
                            // intent throws here and the catch below returns the superclass
                            // result.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    join(localGroup);
                                }
                            });
                        } else if (action.equals(ACTION_STOP_GROUP_CHAT_LISTEN)) {
                            localGroups.remove(localGroup);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    leave(localGroup);
                                }
                            });
                        } else if (action.equals(ACTION_CONNECT)) {
                            // Closing first ensures only one socket and one io thread exist after
                            // a reconnect request.
                            close();
                            open();
                        }
                    }
                }
            } else {
                return super.onStartCommand(intent, flags, startId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return super.onStartCommand(intent, flags, startId);
        }
        // START_STICKY lets the system recreate the service after it is killed, and the
        // redelivered intent can then be null, which the check above allows for.
        return START_STICKY;
    }

    /**
     * A group named by an intent from Launcher, keyed by the id extra.
     */
    private class LocalGroup extends ListenedGroup {

        private LocalGroup(String id, String name) {
            super(id, name);
        }
    }

    /**
     * A discussion group taken either from the server model, keyed by getId, or from the local
     * store, keyed by getObjectId.
     */
    private class UserDiscussionGroup extends ListenedGroup {

        private UserDiscussionGroup(BaseGroup group) {
            super(group.getId(), group.getName());
        }

        private UserDiscussionGroup(com.talnodex.geekchat.core.dao.UserDiscussionGroup userDiscussionGroup) {
            super(userDiscussionGroup.getObjectId(), userDiscussionGroup.getName());
        }
    }

    /**
     * A one-to-one chat keyed by the other user's id and named by their username.
     */
    private class UserChatGroup extends ListenedGroup {
        private UserChatGroup(GuestUser guestUser) {
            super(guestUser.getId(), guestUser.getUsername());
        }

        private UserChatGroup(User localUser) {
            super(localUser.getObjectId(), localUser.getUsername());
        }
    }

    /**
     * A group identified by id for set membership; the two-argument constructor marks it active.
     */
    private abstract class ListenedGroup {
        final String name;
        final String id;
        final boolean active;

        protected ListenedGroup(String id, String name) {
            this(id, name, true);

        }

        protected ListenedGroup(String id, String name, boolean active) {
            this.name = name;
            this.id = id;
            this.active = active;
        }

        boolean active() {
            return active;
        }

        /**
         * Two groups are equal only with the same concrete class and id, so a LocalGroup and a
         * UserDiscussionGroup sharing an id stay distinct in a set.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ListenedGroup that = (ListenedGroup) o;

            if (!id.equals(that.id)) return false;

            return true;
        }

        String getId() {
            return id;
        }

        String getName() {
            return name;
        }

        /**
         * Uses the id alone, matching equals; a null id throws here as soon as the group enters a
         * hash set.
         */
        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    private static String getUDID() {
        return AppDelegate.getUserManager().getUDID();
    }

    /**
     * Returns the installed version code as a string.
     */
    private static String getAppVersion() {
        try {
            Context context = AppDelegate.getInstance().getContext();
            PackageManager packageManager = context.getPackageManager();
            return String.valueOf(packageManager.getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * May be null; onStartCommand treats a null result as no signed-in user.
     */
    private static MainUser getMainUser() {
        return AppDelegate.getUserManager().getUser();
    }

    /**
     * Disconnects the socket before quitting the thread; quitting discards runnables still queued,
     * and nulling all three fields makes a second call a no-op.
     */
    private void close() {
        if (socketIO != null) {
            socketIO.disconnect();

            socketIO = null;
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }

        handler = null;
    }

    /**
     * Each call creates a new io thread, handler and socket, then posts connect() so the network
     * work runs off the caller's thread.
     */
    private void open() {
        handlerThread = new HandlerThread("io.thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        socketIO = new SocketIO();

        // If the package lookup fails, the query carries device_version=2147483647.
        int version = Integer.MAX_VALUE;

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}

        socketIO.setQueryString(String.format(QUERY_FORMAT, deviceId, version));

        handler.post(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    /**
     * Synchronized on the service so a receiver-posted and a connect-posted run never interleave.
     * Example: user groups A, B and stored groups B, C give the set A, B, C in that order, each
     * then joined, followed by the local groups.
     */
    protected void listenAll() {
        synchronized (this) {
            if (isWatchingChanged) {
                listenedGroups.clear();

                for (BaseGroup group : getMainUser().getGroups()) {
                    ListenedGroup listenedGroup = new UserDiscussionGroup(group);
                    listenedGroups.add(listenedGroup);
                }

                for (com.talnodex.geekchat.core.dao.UserDiscussionGroup userDiscussionGroup : AppDelegate.getDataContext().getUserGroups()) {
                    ListenedGroup listenedGroup = new UserDiscussionGroup(userDiscussionGroup);

                    // Keeps the entry built from the user's groups when an id appears in both
                    // sources.
                    if (!listenedGroups.contains(listenedGroup)) {
                        listenedGroups.add(listenedGroup);
                    }
                }

                // Later reconnects reuse this set until a broadcast marks it stale again.
                isWatchingChanged = false;
            }

            for (ListenedGroup listenedGroup : listenedGroups) {
                join(listenedGroup);
            }

            localGroups.removeAll(listenedGroups);

            // Iterating a synchronized set needs its lock held, since onStartCommand changes it on
            // the main thread.
            synchronized (localGroups) {
                for (ListenedGroup listenedGroup : localGroups) {
                    join(listenedGroup);
                }
            }
        }
    }

    /**
     * Sends {"group":{"_id":id,"name":name}}; does nothing while disconnected, relying on the
     * listenAll that follows the next onConnect to join again.
     */
    private void join(ListenedGroup listenedGroup) {
        if (socketIO != null && socketIO.isConnected()) {
            JsonObject group = new JsonObject();
            group.addProperty("_id", listenedGroup.getId());
            group.addProperty("name", listenedGroup.getName());

            JsonObject data = new JsonObject();
            data.add("group", group);

            socketIO.emit("join:group", data);
        }
    }

    /**
     * Same payload as join under "leave:group", and likewise dropped when not connected.
     */
    private void leave(ListenedGroup listenedGroup) {
        if (socketIO != null && socketIO.isConnected()) {
            JsonObject group = new JsonObject();
            group.addProperty("_id", listenedGroup.getId());
            group.addProperty("name", listenedGroup.getName());

            JsonObject data = new JsonObject();
            data.add("group", group);

            socketIO.emit("leave:group", data);
        }
    }

    /**
     * Callbacks run on the socket library's threads; onConnect hands listenAll back to the io
     * thread.
     */
    private void connect() {
        try {
            socketIO.connect(HOST, new IOCallback() {

                @Override
                public void on(String event, IOAcknowledge acknowledge, JsonElement... args) {
                    L.d(TAG, "on() - " + event);

                    handleIncomingEvent(event, args);
                }

                @Override
                public void onConnect() {
                    // Set before posting so receiver broadcasts arriving from now on also trigger
                    // listenAll.
                    isConnected = true;

                    L.d(TAG, "onConnect()");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listenAll();
                        }
                    });
                }

                @Override
                public void onDisconnect() {
                    isConnected = false;

                    L.d(TAG, "onDisconnect()");
                }

                @Override
                public void onError(SocketIOException socketIOException) {
                    L.d(TAG, "onError()");

                    /* if not blocked, reconnect */

                    if (!getMainUser().isBlocked()) {
                        close();
                        open();
                    }

                    L.w(TAG, socketIOException);
                }

                // Plain messages are only logged; only named events reach the commands.
                @Override
                public void onMessage(JsonElement jsonElement, IOAcknowledge ioAcknowledge) {
                    L.d(TAG, "onMessage()");
                }

                @Override
                public void onMessage(String data, IOAcknowledge acknowledge) {
                    L.d(TAG, "onMessage() - " + data);
                }
            });
        } catch (MalformedURLException e) {
            L.w(TAG, e);
        }
    }

    /**
     * Unknown event names are ignored. A "Like" event with one argument is lowercased to "like"
     * and its first argument goes to InteractionCommand; with no arguments an empty object is
     * passed.
     */
    private void handleIncomingEvent(String event, JsonElement[] args) {
        L.d(TAG, "event:" + event + " args:" + args.toString());

        Command command = commandMap.get(event.toLowerCase());

        if (command != null) {
            JsonObject data = new JsonObject();
            command.execute(args != null && args.length > 0 ? args[0].getAsJsonObject() : data);
        }
    }

    /**
     * Converts the Gson object to org.json through its string form, parses a Message and stores
     * it; parse failures are logged and dropped.
     */
    private static class DiscussionMessageCommand implements Command {
        @Override
        public void execute(JsonObject data) {
            try {
                Message message = Message.PARSER.parse(null, new JSONObject(data.toString()), null);

                if (message != null) {
                    AppDelegate.getDataContext().insertDiscussionMessage(message);
                }
            } catch (JSONException e) {
                L.w(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the direct message only when the current user is its sender or recipient.
     */
    private static class DirectMessageCommand implements Command {
        @Override
        public void execute(JsonObject data) {
            try {
                Directmessage directmessage = Directmessage.PARSER.parse(null, new JSONObject(data.toString()), null);

                if (directmessage != null) {
                    GuestUser from = directmessage.getCreatedBy();
                    GuestUser to = directmessage.getRecipient();

                    if (from.getId().equals(getMainUser().getId()) || to.getId().equals(getMainUser().getId())) {
                        AppDelegate.getDataContext().insertDirectMessage(directmessage);
                    }
                }
            } catch (JSONException e) {
                L.w(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the interaction, then broadcasts INTERACTION_ADDED so listeners can refresh.
     */
    private static class InteractionCommand implements Command {
        private final Context context;

        private InteractionCommand(Context context) {
            this.context = context;
        }

        @Override
        public void execute(JsonObject data) {
            try {
                Interaction interaction = Interaction.PARSER.parse(null, new JSONObject(data.toString()), null);

                if (interaction != null) {
                    AppDelegate.getDataContext().insertInteraction(interaction);

                    context.sendBroadcast(new Intent("com.talnodex.geekchat.intent.action.INTERACTION_ADDED"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static class BlockedCommand implements Command {
        private final Context context;

        private BlockedCommand(Context context) {
            this.context = context;
        }

        @Override
        public void execute(JsonObject data) {
            // Blocks the current user. The payload is not read.
            getMainUser().block();

            // Once the user is blocked, onStartCommand ignores intents and onError stops
            // reconnecting.
            context.sendBroadcast(new Intent("com.talnodex.geekchat.intent.action.USER_BLOCKED"));
        }
    }

    private static class SilencedCommand implements Command {
        private final Context context;

        private SilencedCommand(Context context) {
            this.context = context;
        }

        @Override
        public void execute(JsonObject data) {
            // The payload is not read; the current user is silenced and a broadcast announces it.
            getMainUser().silence();

            context.sendBroadcast(new Intent("com.talnodex.geekchat.intent.action.USER_SILENCED"));
        }
    }

    /**
     * handled is per instance, and onCreate makes a new instance, so the dialog shows at most once
     * per service lifetime.
     */
    private static class UpgradeCommand implements Command {
        private boolean handled = false;

        private final Context context;

        private UpgradeCommand(Context context) {
            this.context = context;
        }

        @Override
        public void execute(JsonObject data) {
            if (!handled) {
                AppDelegate.getInstance().displayUpgradeDialog();
                handled = true;
            }
        }
    }

    /**
     * Receives the first event argument as an object, or an empty object when there is none.
     */
    private static interface Command {
        void execute(JsonObject data);
    }

    /**
     * Holds no reference to the service, so bound clients get nothing to call through it.
     */
    public static class LocalBinder extends Binder {
    }

    /**
     * Static helpers that build intents for this service; all except stop go through startService
     * so onStartCommand runs.
     */
    public static class Launcher {
        /**
         * Must be sent before group intents, since it is the path that creates the handler they
         * post to.
         */
        public static void connect(Context context) {
            Intent intent = new Intent(context, SocketIOService.class)
                    .setAction(ACTION_CONNECT);
            context.startService(intent);
        }

        /**
         * Carries no action, so onStartCommand only returns START_STICKY.
         */
        public static void start(Context activity) {
            activity.startService(new Intent(activity, SocketIOService.class));
        }

        /**
         * Starts to listen for messages inside a given chat group.
         *
         * @param activity {@link android.content.Context}
         * @param groupId  Discussion group id
         * @param groupName Discussion group name
         */
        public static void startListenGroupChat(Context activity, String groupId, String groupName) {
            activity.startService(new Intent(activity, SocketIOService.class)
                    .setAction(ACTION_START_GROUP_CHAT_LISTEN)
                    .putExtra(EXTRA_ID, groupId)
                    .putExtra(EXTRA_NAME, groupName));
        }

        /**
         * Starts to listen for messages between two users.
         *
         * @param activity {@link android.content.Context}
         * @param userId   second's user id
         * @param userName second's user name
         */
        public static void startListenUserChat(Context activity, String userId, String userName) {
            activity.startService(new Intent(activity, SocketIOService.class)
                    .setAction(ACTION_START_USER_CHAT_LISTEN)
                    .putExtra(EXTRA_ID, userId)
                    .putExtra(EXTRA_NAME, userName));
        }

        /**
         * Leads to onDestroy, which unregisters the receiver and closes the socket and thread.
         */
        public static void stop(Context activity) {
            activity.stopService(new Intent(activity, SocketIOService.class));
        }

        /**
         * Stops listening for messages inside a given chat group.
         *
         * @param activity  {@link android.content.Context}
         * @param groupId   Discussion group id
         * @param groupName Discussion group name
         */
        public static void stopListenGroupChat(Context activity, String groupId, String groupName) {
            activity.startService(new Intent(activity, SocketIOService.class)
                    .setAction(ACTION_STOP_GROUP_CHAT_LISTEN)
                    .putExtra(EXTRA_ID, groupId)
                    .putExtra(EXTRA_NAME, groupName));
        }

        /**
         * Stops listening for messages between two users.
         *
         * @param activity {@link android.content.Context}
         * @param user2Id  second's user id
         * @param name     second's user name
         */
        public static void stopListenUserChat(Context activity, String user2Id, String name) {
            activity.startService(new Intent(activity, SocketIOService.class)
                    .setAction(ACTION_STOP_USER_CHAT_LISTEN)
                    .putExtra(EXTRA_ID, user2Id)
                    .putExtra(EXTRA_NAME, name));
        }
    }
}

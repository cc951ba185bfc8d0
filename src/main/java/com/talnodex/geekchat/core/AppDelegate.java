/*
 * A process-wide singleton holds the chat core's services: UserManager, DataContext, APIClient and
 * ServiceManager, all built in initialize. The static getters return null until initialize runs.
 * The socket service stays bound while ServiceManager counts holders; bind and unbind are called
 * to act on that count. startSession requests the community and tells a SessionListener the
 * outcome. Replies arrive on the main thread through APIClient.
 */
package com.talnodex.geekchat.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talnodex.geekchat.core.api.client.APIClient;
import com.talnodex.geekchat.core.api.client.RequestType;
import com.talnodex.geekchat.core.api.client.SimpleClientAPIListener;
import com.talnodex.geekchat.core.api.model.request.RequestBuilder;
import com.talnodex.geekchat.core.api.model.response.Community;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.api.model.response.Response;
import com.talnodex.geekchat.core.dao.DataContext;
import com.talnodex.geekchat.core.data.SocketIOService;
import com.talnodex.geekchat.core.utils.logs.L;

import java.util.UUID;

/**
 * Process-wide state of the chat core: context, constants, user, local data, API client and the
 * socket service binding.
 */
public class AppDelegate {
    private static final AppDelegate INSTANCE = new AppDelegate();

    private Context context;
    private Constants constants;
    private UserManager userManager;
    private DataContext dataContext;
    private APIClient apiClient;
    private ServiceManager serviceManager;
    private boolean gcmEnabled;
    private boolean sdk;
    /**
     * True only after bindService succeeded and until unbind or a disconnect; it keeps bind from
     * binding twice.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            L.d("SocketIOService bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the next bind() binds again.
            bound = false;
        }
    };

    /**
     * Session callbacks, delivered on the main thread; in startSession sessionReady follows
     * userReady or userBlocked, never loginRequired.
     */
    public interface SessionListener {
        void communityReady(Community community);

        void userReady(MainUser user);

        void userBlocked(MainUser user);

        void loginRequired();

        void sessionReady();

        void onApiError(Response response);

        void onGCMTokenError(Exception e);
    }

    public static AppDelegate getInstance() {
        return INSTANCE;
    }

    public static UserManager getUserManager() {
        return INSTANCE.userManager;
    }

    public static DataContext getDataContext() {
        return INSTANCE.dataContext;
    }

    public static APIClient getAPIClient() {
        return INSTANCE.apiClient;
    }

    /**
     * Must run before any other call here; isCheckForUpdateEnabled, isOnline and bind dereference
     * what it sets.
     */
    public void initialize(Context context, Constants constants) {
        // Only the application context is kept, so an Activity passed in is not held for the
        // process's life.
        this.context = context.getApplicationContext();
        this.constants = constants;
        userManager = new UserManager(this.context);
        dataContext = new DataContext(this.context);
        // Built after userManager because APIClient reads the device id from it on each request.
        apiClient = new APIClient(constants, userManager);
        serviceManager = new ServiceManager();
        // Guarded so a repeated initialize does not configure the image loader again.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this.context));
        }
    }

    public Context getContext() {
        return context;
    }

    public Constants getConstants() {
        return constants;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public void setReleaseLogger(L.Logger logger) {
        L.setLogger(logger);
    }

    public void setGCMEnabled(boolean gcmEnabled) {
        this.gcmEnabled = gcmEnabled;
    }

    public void setSdk(boolean sdk) {
        this.sdk = sdk;
    }

    public boolean isSdk() {
        return sdk;
    }

    public boolean isCheckForUpdateEnabled() {
        return constants.isCheckForUpdateEnabled();
    }

    /**
     * No active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void displayUpgradeDialog() {
        context.sendBroadcast(new Intent(constants.getActionDisplayUpgradeMessage()));
    }

    public void invalidateCurrentUser() {
        userManager.setUser(null);
    }

    /**
     * Binds only when ServiceManager counts a holder. If bindService fails, bound stays false and
     * a later call retries.
     */
    public void bind() {
        if (serviceManager.hasBindings() && !bound) {
            bound = context.bindService(new Intent(context, SocketIOService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if (!serviceManager.hasBindings() && bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * Loads the community of the API key, then tells the listener that a login is required, or about
     * the stored user, whose socket it connects, and that the session is ready.
     */
    public void startSession(final SessionListener listener) {
        // A fresh UUID per call, so two sessions started at once each receive only their own
        // reply.
        final String tag = "AppDelegate_GetCommunity_" + UUID.randomUUID();
        // Registered before the request is sent; the subscription to tag is made while the
        // listener is created, through init() from SimpleClientAPIListener's constructor.
        apiClient.registerListener(new SimpleClientAPIListener() {
            @Override
            protected void init() {
                addSubscription(tag);
            }

            @Override
            protected void onAPIResult(String requestTag, Response response) {
                // Removes itself first, so this listener handles a single reply.
                apiClient.unregisterListener(this);
                if (!response.isSuccess()) {
                    listener.onApiError(response);
                    return;
                }
                // Safe cast: GetCommunity replies are parsed by Community.PARSER.
                listener.communityReady((Community) response);
                MainUser user = userManager.getUser();
                // Without a stored user the session ends here: no socket is connected and
                // sessionReady is not called.
                if (user == null) {
                    listener.loginRequired();
                    return;
                } else if (user.isBlocked()) {
                    listener.userBlocked(user);
                } else {
                    listener.userReady(user);
                }
                SocketIOService.Launcher.connect(context);
                listener.sessionReady();
            }
        });
        apiClient.request(RequestType.GetCommunity, RequestBuilder.getBuilder().build(), tag);
    }
}

/*
 * Builds the app's main screen as a five-tab FragmentTabHost whose tab pages live in this
 * fragment's child fragment manager, and turns navigation action codes into full-screen segues on
 * the base activity. createTabView builds each tab's indicator and stores its badge view and title
 * in tags. Its touch listener makes a second tap on the selected tab ask that page to show its
 * next page. While the fragment is started, a broadcast receiver either shows the upgrade dialog
 * or refreshes the Activity tab's unread badge, and onUpdateUI refreshes the same badge. mTabHost
 * exists only from onCreateView to onDestroyView, and the selected tab survives recreation under
 * the key "selected_navigation_item".
 */
package com.talnodex.geekchat.core.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support2.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.api.model.response.Group;
import com.talnodex.geekchat.core.ui.activity.MainActivity;
import com.talnodex.geekchat.core.ui.fragment.activity.ActivityTabFragment;
import com.talnodex.geekchat.core.ui.fragment.badges.BadgesFragment;
import com.talnodex.geekchat.core.ui.fragment.explore.ExploreFragment;
import com.talnodex.geekchat.core.ui.fragment.myinterests.MyInterestsHostFragment;
import com.talnodex.geekchat.core.ui.fragment.people.PeopleTabFragment;
import com.talnodex.geekchat.core.ui.widget.FragmentTabHost;
import com.talnodex.geekchat.core.utils.KeyBoard;

public class MainTabHostFragment extends BaseFragment implements GeekAppNavigator,
        NewDiscussionFragment.NewDiscussionDelegate, FragmentTabHost.OnTabEventListener {

    private static final String TAG = MainTabHostFragment.class.getSimpleName();
    private FragmentTabHost mTabHost;
    private BroadcastReceiver receiver;

    private static void addTab(final FragmentTabHost host, final Class<? extends BaseFragment> clazz,
            final View view, final Bundle args) {
        // The tab tag is the fragment class name, and this class finds tab fragments by passing
        // getCurrentTabTag() to findFragmentByTag.
        final TabHost.TabSpec tabSpec = host.newTabSpec(clazz.getName());
        tabSpec.setIndicator(view);
        host.addTab(tabSpec, clazz, args);
    }

    /**
     * Tab indexes come from this order: 0 Explore, 1 People, 2 new Discussion, 3 Activity, 4 More.
     * onBeforeTabSet (index 2), showCountBadge callers (index 3) and onRetrieveNewGroup (index 0)
     * all depend on it.
     */
    private void addTabs(final LayoutInflater inflater) {
        View view;
        // Tab for Explore
        view = createTabView(mTabHost, inflater, R.string.talkchain_tab_explore,
                R.drawable.talkchain_ic_tab_explorer);
        addTab(mTabHost, ExploreFragment.class, view, new Bundle(0));

        // Tab for People
        view = createTabView(mTabHost, inflater, R.string.talkchain_tab_people, R.drawable.talkchain_ic_tab_people);
        addTab(mTabHost, PeopleTabFragment.class, view, new Bundle(0));

        // Tab for a new Discussion
        view = createTabView(mTabHost, inflater, 0, R.drawable.talkchain_ic_tab_add);
        addTab(mTabHost, NewDiscussionFragment.class, view, new Bundle(0));

        // Tab for Activity
        view = createTabView(mTabHost, inflater, R.string.talkchain_tab_activity,
                R.drawable.talkchain_ic_tab_activity);
        addTab(mTabHost, ActivityTabFragment.class, view, new Bundle(0));

        // Tab for More
        view = createTabView(mTabHost, inflater, R.string.talkchain_tab_more, R.drawable.talkchain_ic_tab_more);
        addTab(mTabHost, MoreTabFragment.class, view, new Bundle(0));
    }

    private View createTabView(final FragmentTabHost host, final LayoutInflater inflater, final int titleRes,
            final int iconRes) {
        final View tabHostView = inflater.inflate(R.layout.talkchain_tab, host.getTabWidget(), false);
        final Resources res = inflater.getContext().getResources();
        final TextView iconView = (TextView) tabHostView.findViewById(R.id.tab_icon);

        final Drawable icon = res.getDrawable(iconRes);

        // When the constants turn off discussion creation, only the add tab is disabled, and its
        // icon is drawn faint with alpha 40 out of 255.
        if (iconRes == R.drawable.talkchain_ic_tab_add
                && !AppDelegate.getInstance().getConstants().isCreateDiscussionEnabled()) {
            tabHostView.setEnabled(false);
            icon.setAlpha(40);
        }

        float iconSize;

        // Tabs without a title get a 32 dp icon and tabs with a title get an 18 dp icon, converted
        // to pixels for the current display density.
        if (titleRes == 0) {
            iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, res.getDisplayMetrics());
            iconView.setTextSize(0f);
        } else {
            iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, res.getDisplayMetrics());
            iconView.setText(titleRes);
        }
        // Width is 1.2777 times height. At density 2.0 an 18 dp icon is 36 px high and (int)(36 *
        // 1.2777) = 45 px wide. A 32 dp icon is 64 px high and 81 px wide.
        icon.setBounds(0, 0, (int) (iconSize * 1.2777f), (int) iconSize);
        iconView.setCompoundDrawables(null, icon, null, null);

        // The untagged tag holds the badge view that showCountBadge reads. The keyed tag keeps
        // the title resource separately, so the two do not overwrite each other.
        tabHostView.setTag(tabHostView.findViewById(R.id.tab_badge_number));
        tabHostView.setTag(R.id.talkchain_tabhost_tab, titleRes);

        // Acts only on ACTION_UP when this view is already the current tab, so the first tap just
        // switches tabs. Returning false leaves the touch to the tab host's normal handling.
        tabHostView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (event != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mTabHost.getCurrentTabView() == tabHostView) {
                            final Fragment topFragment = getChildFragmentManager().findFragmentByTag(
                                    mTabHost.getCurrentTabTag());
                            if (topFragment instanceof TabPageFragment) {
                                ((TabPageFragment) topFragment).showNextPage();
                            } else if (topFragment instanceof ExploreFragment) {
                                ((ExploreFragment) topFragment).showNextPage();
                            }
                        }
                    }
                }
                return false;
            }
        });

        return tabHostView;
    }

    /**
     * The result goes on only to the fragment of the selected tab, and nothing is forwarded before
     * the view exists.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mTabHost != null) {
            final Fragment topFragment = getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
            if (topFragment != null) {
                topFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onBeforeTabSet(final int index) {
        // Returning false stops the tab switch. Only index 2, the new Discussion tab, is gated, by
        // canPerformActionWithWarning.
        switch (index) {
            case 2:
                return getBaseActivity().canPerformActionWithWarning();
            default:
                return true;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // The layout root must be a FragmentTabHost. setup binds it to the child fragment manager
        // and the tabcontent container before addTabs creates any tab.
        mTabHost = (FragmentTabHost) inflater.inflate(R.layout.talkchain_fragment_main, container, false);
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        mTabHost.setOnTabChangedListener(this);
        addTabs(inflater);
        // The tab is restored after addTabs so that the saved index refers to an existing tab.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTab(savedInstanceState.getInt("selected_navigation_item"));
        }
        return mTabHost;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, mTabHost is null. onSaveInstanceState and onActivityResult check for that,
        // but showCountBadge and onRetrieveNewGroup use it directly.
        mTabHost.setOnTabChangedListener(null);
        mTabHost = null;
    }

    /**
     * On success, the host switches to the Explore tab and shows its page 0 without animation. A
     * public group is also passed to the activity as action 111.
     */
    @Override
    public void onRetrieveNewGroup(final Group group) {
        if (group.isSuccess()) {
            mTabHost.setCurrentTab(0);

            final Fragment topFragment = getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
            if (topFragment instanceof TabPageFragment) {
                ((TabPageFragment) topFragment).showPage(0, false);
            }

            if (group.isPublic()) {
                ((MainActivity) getActivity()).onShowAppAction(111, group);
            }
        } else {
            showWarning("The server could not start a new Discussion");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Nothing is stored once the view is gone. On restore, Bundle.getInt returns 0 for a
        // missing key, which selects Explore.
        if (mTabHost != null) {
            outState.putInt("selected_navigation_item", mTabHost.getCurrentTab());
        }
    }

    @Override
    public void onShowAppAction(final int action, final Object result) {
        // Codes 107, 109, 110 and 112 cast result to a Bundle of arguments, while 102 and 113
        // ignore it. Every segue animates and goes on the back stack, and unknown codes do
        // nothing.
        switch (action) {
            case 102:
                getBaseActivity().getSegueBuilderTo(CoinsFragment.class).animate(true).addToBackStack().segueTo();
                break;
            case 107:
                getBaseActivity().getSegueBuilderTo(BadgesFragment.class)
                                               .animate(true).withArgs((Bundle) result).addToBackStack().segueTo();
                break;
            case 109:
                getBaseActivity().getSegueBuilderTo(HelpAndFaqFragment.class)
                        .animate(true).withArgs((Bundle) result).addToBackStack().segueTo();
                break;
            case 110:
                getBaseActivity().getSegueBuilderTo(TermsOfUseFragment.class)
                        .animate(true).withArgs((Bundle) result).addToBackStack().segueTo();
                break;
            case 112:
                getBaseActivity().getSegueBuilderTo(MyInterestsHostFragment.class)
                        .animate(true).withArgs((Bundle) result).addToBackStack().segueTo();
                break;
            case 113:
                getBaseActivity().getSegueBuilderTo(DebugInformationFragment.class)
                        .animate(true).addToBackStack().segueTo();
                break;
            default:
                // ignore
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered here and unregistered in onStop, so badge and upgrade
        // broadcasts are handled only while the fragment is started.
        final IntentFilter intentFilter = new IntentFilter("com.talnodex.geekchat.intent.action.DIRECT_MESSAGES");
        intentFilter.addAction("com.talnodex.geekchat.intent.action.DIRECT_MESSAGE_ADDED");
        intentFilter.addAction("com.talnodex.geekchat.intent.action.DIRECT_MESSAGE_REMOVED");
        intentFilter.addAction("com.talnodex.geekchat.intent.action.DIRECT_MESSAGE_UPDATED");

        intentFilter.addAction("com.talnodex.geekchat.intent.action.INTERACTIONS");
        intentFilter.addAction("com.talnodex.geekchat.intent.action.INTERACTION_ADDED");
        intentFilter.addAction("com.talnodex.geekchat.intent.action.INTERACTION_UPDATED");

        // The upgrade action string is read from the constants at runtime rather than fixed here.
        intentFilter.addAction(AppDelegate.getInstance().getConstants().getActionDisplayUpgradeMessage());

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Every action except the upgrade one, including direct-message actions, refreshes
                // the index 3 badge with the unread activities count.
                if(intent.getAction().equals(AppDelegate.getInstance().getConstants().getActionDisplayUpgradeMessage())) {
                    showUpgradeDialog();
                } else {
                    showCountBadge(3, AppDelegate.getDataContext().getUnreadActivities());
                }
            }
        };
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with registerReceiver in onStart. A new receiver object is created on each
        // start.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onTabChanged(final String tabId) {
        // The soft keyboard is hidden on every tab change.
        KeyBoard.hide(getActivity());
    }

    @Override
    public void onTabSet(final int index) {
    }

    @Override
    protected void onUpdateUI() {
        super.onUpdateUI();
        // The Activity tab badge at index 3 is refreshed from the data context's unread count
        // whenever the UI updates.
        showCountBadge(3, AppDelegate.getDataContext().getUnreadActivities());
    }
    public final void showCountBadge(final int index, final int count) {
        // The badge TextView comes from the untagged setTag in createTabView, so every tab view
        // must be built there or this cast gets the wrong object. Index 3 is the Activity tab
        // given the order in addTabs.
        TextView badgeView = (TextView) mTabHost.getTabWidget().getChildTabViewAt(index).getTag();
        // A zero or negative count hides the badge, while a count of 5 shows the text "5".
        if (count > 0) {
            badgeView.setText(Integer.toString(count));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
}

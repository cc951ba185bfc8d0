/*
 * Shows a list built from local data. Subclasses supply the items and the broadcast actions that
 * mean the data changed. The ListView and an ArrayAdapter are set up with the view, and loader 0
 * starts once the activity exists. The loader registers a receiver for the watched actions,
 * reloads on each start or broadcast, and hands the items to onLoadFinished, which replaces the
 * adapter's contents. A refreshing flag lets subclasses that fetch from elsewhere avoid starting
 * two fetches at once.
 */
package com.talnodex.geekchat.core.ui.fragment.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support2.v4.app.LoaderManager;
import android.support2.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnodex.geekchat.core.ui.fragment.BaseFragment;

import java.util.List;

/**
 * A list of local items, loaded by a Loader that reloads when one of the watched broadcasts
 * arrives.
 */
public abstract class BaseListFragment<T> extends BaseFragment implements LoaderManager.LoaderCallbacks<List<T>> {
    protected ListView mListView;
    protected ArrayAdapter<T> mAdapter;
    /**
     * Set and cleared only through the methods below; nothing else in this class reads it.
     */
    private boolean refreshing;

    protected abstract List<T> loadItems();

    protected abstract String[] getWatchedActions();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // onViewCreated finds the list by this id, so an override of onCreateView must still
        // provide a ListView with android.R.id.list.
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mAdapter = new ArrayAdapter<T>(getActivity(), android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started after onViewCreated has built the adapter, so a result cannot arrive before the
        // adapter exists.
        getLoaderManager().initLoader(0, null, this);
    }

    protected void startRefreshing() {
        refreshing = true;
    }

    protected void finishRefreshing() {
        refreshing = false;
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public Loader<List<T>> onCreateLoader(int id, Bundle args) {
        // The loader keeps the fragment so it can call loadItems and getWatchedActions on it.
        return new ItemsLoader<T>(getActivity(), this);
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> items) {
        // Replaces rather than appends, so the list always shows exactly what the latest loadItems
        // returned.
        mAdapter.clear();
        mAdapter.addAll(items);
    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        mAdapter.clear();
    }

    private static class ItemsLoader<T> extends Loader<List<T>> {
        private final BaseListFragment<T> fragment;
        private BroadcastReceiver receiver;

        ItemsLoader(Context context, BaseListFragment<T> fragment) {
            super(context);
            this.fragment = fragment;
        }

        @Override
        protected void onStartLoading() {
            // The receiver is registered once per loader; later starts reuse it.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Marks the content as changed; while the loader is started, this forces a
                        // new load.
                        onContentChanged();
                    }
                };
                IntentFilter filter = new IntentFilter();
                for (String action : fragment.getWatchedActions()) {
                    filter.addAction(action);
                }
                getContext().registerReceiver(receiver, filter);
            }
            forceLoad();
        }

        @Override
        protected void onForceLoad() {
            // Loads on the calling thread and delivers at once, so loadItems runs on the thread
            // that started the load or received the broadcast.
            deliverResult(fragment.loadItems());
        }

        @Override
        protected void onReset() {
            // Unregistered on reset so the context no longer holds the receiver, and cleared so a
            // later start registers a new one.
            if (receiver != null) {
                getContext().unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }
}

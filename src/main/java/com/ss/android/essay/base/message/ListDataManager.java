/*
 * load is the only path to the network. It marks loading, increases loadId, starts a thread that
 * calls the subclass's fetch, and posts the page to the main handler, where onLoaded merges it if
 * the id still matches. refresh, loadMore and checkRefresh all go through load, and only one load
 * runs at a time. onAccountRefresh clears the state and increases loadId, so any load still
 * running drops its result.
 */
package com.ss.android.essay.base.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.newmedia.data.NetworkResult;
import com.ss.android.sdk.app.LoginStateListener;
import com.ss.android.sdk.app.SessionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The data of a list screen, kept apart from the screen (AppData keeps one per list, so it outlives
 * the fragment): the items, newest first, loaded a page at a time on a worker thread. A refresh puts
 * the new items on top; a load of more appends the next page (items already there are skipped).
 * The listener (the screen, held weakly) is told on the main thread. Items belong to the signed-in
 * user: they are dropped when the user changes.
 */
public abstract class ListDataManager<T extends ListItem> implements LoginStateListener {

    public interface ListDataListener {
        /**
         * @param changed whether the items changed (the screen reloads them)
         * @param error 0, or 1 when the load failed
         * @param received how many new items a refresh put on top (0 for a load of more)
         */
        void onDataLoaded(boolean changed, int error, int received, NetworkResult result);

        /**
         * Called by this class when a load begins, before its thread starts.
         */
        void onDataChanged();

        /**
         * Called after a user change, right after an onDataLoaded that reports the emptied list.
         */
        void onLoginStateChanged();

        void onPositionChanged(int position, int scrollState);
    }

    protected final Context context;
    /**
     * Bound to the main looper whatever thread built the manager, so results are always merged on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<T> items = new ArrayList<>();
    /**
     * Starts as an empty reference, so get() returns null before setListener. Holding the screen
     * weakly lets it go away even though this long-lived manager still refers to it.
     */
    private WeakReference<ListDataListener> listenerRef = new WeakReference<>(null);
    /**
     * loading blocks a second load; refreshing only records which kind of load is current.
     */
    private boolean loading;
    private boolean refreshing;
    /**
     * False until a load reports more, so loadMore does nothing before the first successful load.
     */
    private boolean hasMore;
    /**
     * Wall-clock milliseconds of the last successful refresh. 0 means never, which checkRefresh
     * treats as due.
     */
    private long lastRefreshTime;
    private long userId;
    /** Counts the loads; a load that ends after the user changed is dropped. */
    private int loadId;

    protected ListDataManager(Context context) {
        // The application context is kept, because the manager outlives any screen.
        this.context = context.getApplicationContext();
        // The user at construction time is the baseline that onAccountRefresh compares against.
        userId = SessionManager.getInstance().getUserId();
        SessionManager.getInstance().addLoginStateListener(this);
    }

    /**
     * Fetches one page (on a worker thread): the items after the first offset ones, newest first,
     * into out; null when the server refused.
     */
    protected abstract NetworkResult fetch(int offset, List<T> out) throws Exception;

    public void setListener(ListDataListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public List<T> getItems() {
        return items;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isRefreshing() {
        // refreshing is not reset when a load ends, so it is combined with loading.
        return loading && refreshing;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /** The items kept from earlier loads are the cache: the row to show them from, or -1 for none. */
    public int loadCachedList() {
        // Returns 0 whenever items are held, since the list always shows from its top, and -1 to
        // tell the screen there is nothing to show.
        return items.isEmpty() ? -1 : 0;
    }

    public void refresh() {
        load(true);
    }

    public void loadMore() {
        // Needs a next page reported by the server and at least one loaded item, because the
        // offset is the current item count.
        if (hasMore && !items.isEmpty()) {
            load(false);
        }
    }

    /**
     * Refreshes, when online, if the list was never loaded or its last refresh is older than the
     * message check interval.
     */
    public void checkRefresh() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        // The interval setting is in seconds. For example, 30 means a refresh is due once more
        // than 30000 ms have passed since the last one.
        long interval = AppData.getInstance().getMessageCheckInterval() * 1000L;
        if (lastRefreshTime == 0 || System.currentTimeMillis() - lastRefreshTime > interval) {
            refresh();
        }
    }

    private void load(final boolean refresh) {
        if (loading) {
            // A call made during a running load is dropped, not queued.
            return;
        }
        loading = true;
        refreshing = refresh;
        // The id is fixed for this load; a later increase by onAccountRefresh makes its result
        // stale.
        final int id = ++loadId;
        // Pages by count: with 20 items held, the next page starts at offset 20.
        final int offset = refresh ? 0 : items.size();
        // The screen is told at once, so it can show the loading state before the fetch starts.
        notifyChanged();
        new Thread("ListData-" + getClass().getSimpleName()) {
            @Override
            public void run() {
                final List<T> page = new ArrayList<>();
                NetworkResult result = null;
                try {
                    // fetch fills page. A throw leaves result null, which counts as a failure just
                    // like a null return.
                    result = fetch(offset, page);
                } catch (Exception e) {
                    Logger.w("ListDataManager", "load failed: " + e);
                }
                final NetworkResult loaded = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stale load is dropped silently, and loading stays as the account
                        // change set it.
                        if (id == loadId) {
                            onLoaded(refresh, page, loaded);
                        }
                    }
                });
            }
        }.start();
    }

    private void onLoaded(boolean refresh, List<T> page, NetworkResult result) {
        loading = false;
        boolean changed = false;
        int received = 0;
        if (result != null) {
            // The ids of the items held, so duplicates are detected by id rather than by object
            // identity.
            Set<String> known = new HashSet<>();
            for (T item : items) {
                known.add(item.getId());
            }
            List<T> fresh = new ArrayList<>();
            for (T item : page) {
                // add returns false for an id already seen, which also drops duplicates within the
                // same page.
                if (known.add(item.getId())) {
                    fresh.add(item);
                }
            }
            if (!refresh) {
                items.addAll(fresh);
                // Only a load of more or a full replacement updates hasMore. A refresh that adds
                // items on top keeps the old value, because the tail was not fetched.
                hasMore = result.hasMore;
                // A page containing only known items leaves the list as it is and reports no
                // change.
                changed = !fresh.isEmpty();
            } else {
                // For example, a page of 20 that is all new is replaced wholesale, while 5 new
                // items out of 20 go on top of the existing list.
                if (items.isEmpty() || fresh.size() == page.size()) {
                    // nothing in hand, or more new items than a page: the page is the list now
                    items.clear();
                    items.addAll(page);
                    hasMore = result.hasMore;
                } else {
                    // Inserted at index 0 in page order, so the newest items stay first.
                    items.addAll(0, fresh);
                }
                lastRefreshTime = System.currentTimeMillis();
                // A refresh always reports a change, even when no new items came.
                changed = true;
                // After a full replacement this is the page size, for example 20.
                received = fresh.size();
            }
        }
        ListDataListener listener = listenerRef.get();
        if (listener != null) {
            // error is 1 only when result is null; in that case changed is false and the list is
            // untouched.
            listener.onDataLoaded(changed, result == null ? 1 : 0, received, result);
        }
    }

    private void notifyChanged() {
        ListDataListener listener = listenerRef.get();
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override
    public void onAccountRefresh(boolean success, int errorRes) {
        long current = SessionManager.getInstance().getUserId();
        // Nothing is cleared while the same user is signed in; only a change of user clears the
        // list.
        if (current == userId) {
            return;
        }
        userId = current;
        items.clear();
        hasMore = false;
        lastRefreshTime = 0;
        // loading is reset and loadId increased together, so a new load can start at once and the
        // old load's result is ignored when it arrives.
        loading = false;
        loadId++;
        ListDataListener listener = listenerRef.get();
        if (listener != null) {
            // Reported as a changed, error-free load with no result, so the screen reloads the now
            // empty list.
            listener.onDataLoaded(true, 0, 0, null);
            listener.onLoginStateChanged();
        }
    }
}

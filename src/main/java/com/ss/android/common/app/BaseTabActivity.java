/*
 * Tab-screen base: a subclass calls initTabs after setting its content, then setTabs with its
 * specs. Each indicator tap routes through TabHost.setCurrentTabByTag, which swaps fragments in
 * one transaction and updates the selected indicator. The tabs and indicators maps share the tag
 * as key and keep the order of the specs. onPostCreate wraps the page in a SwipeBackLayout, and
 * resume and pause are passed on to the registered listeners.
 */
package com.ss.android.common.app;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ss.android.newmedia.R;
import com.ss.android.newmedia.app.ActivityListener;
import com.ss.android.sdk.view.SwipeBackLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of a screen with a row of tabs: under the view {@link #getTabHostId()} the tab indicators go
 * into android:id/tabs ({@link #tabContainer}) and the current tab's fragment into
 * android:id/tabcontent. A tab's fragment is made the first time its tab is shown and detached, not
 * dropped, while another tab is shown. Tells its activity listeners of its resume and pause.
 */
public abstract class BaseTabActivity extends AppCompatActivity implements IBaseFragmentActivity {

    /** One tab: its tag, title, icon, and the fragment class (with its arguments) it shows. */
    public static class TabSpec {
        /**
         * The tag is the key in both maps and also the fragment's tag in the fragment manager.
         */
        final String tag;
        final int titleId;
        final int iconId;
        final Class<?> fragmentClass;
        /**
         * Arguments for Fragment.instantiate; they are used only the first time the tab is shown.
         */
        final Bundle args;

        public TabSpec(String tag, int titleId, int iconId, Class<?> fragmentClass, Bundle args) {
            this.tag = tag;
            this.titleId = titleId;
            this.iconId = iconId;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    /** The tabs' fragments in the tab content view; one is current. */
    public class TabHost {
        /**
         * The view the tab fragments are added to; initTabs passes android.R.id.tabcontent.
         */
        private final int containerId;
        /**
         * Null until the first tab has been shown, which is what isHomeTabReady checks.
         */
        private String currentTag;

        TabHost(int containerId) {
            this.containerId = containerId;
        }

        public String getCurrentTabTag() {
            return currentTag;
        }

        public Fragment getCurrentFragment() {
            // The fragment is looked up by tag every time rather than kept as a reference.
            return currentTag == null ? null : getSupportFragmentManager().findFragmentByTag(currentTag);
        }

        /** Shows the tab with this tag; an unknown tag or the current one changes nothing. */
        public void setCurrentTabByTag(String tag) {
            TabSpec spec = tag == null ? null : tabs.get(tag);
            // A null or unknown tag has no spec, and showing the current tag again would only
            // detach and reattach it. While the screen is finishing, no transaction is started.
            if (spec == null || tag.equals(currentTag) || isFinishing()) {
                return;
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment previous = null;
            // Every attached tab fragment other than the target is detached, not just the current
            // one. Previous is recorded only when the current tab's fragment was still attached.
            for (String other : tabs.keySet()) {
                Fragment fragment = fm.findFragmentByTag(other);
                if (fragment != null && !other.equals(tag) && !fragment.isDetached()) {
                    ft.detach(fragment);
                    if (other.equals(currentTag)) {
                        previous = fragment;
                    }
                }
            }
            Fragment current = fm.findFragmentByTag(tag);
            // The fragment is created on the tab's first show; later shows reattach the same
            // instance, so the fragment object survives tab switches.
            if (current == null) {
                current = Fragment.instantiate(BaseTabActivity.this, spec.fragmentClass.getName(), spec.args);
                ft.add(containerId, current, tag);
            } else {
                ft.attach(current);
            }
            // Committing now puts the fragment in place before onTabChanged runs and before
            // getCurrentFragment can be called. Allowing state loss keeps the commit from throwing
            // after onSaveInstanceState, for example on a late tap.
            ft.commitNowAllowingStateLoss();
            // The tag is set only after the commit, so an exception during the commit leaves the
            // old tab current.
            currentTag = tag;
            // Exactly one indicator ends up selected, the one whose tag matches the target.
            for (Map.Entry<String, View> entry : indicators.entrySet()) {
                entry.getValue().setSelected(entry.getKey().equals(tag));
            }
            // On the very first show, previous is null.
            onTabChanged(tag, current, previous);
        }
    }

    /**
     * Set in onCreate, so it is null for code that runs before super.onCreate.
     */
    protected LayoutInflater inflater;
    protected ViewGroup tabContainer;
    protected TabHost tabHost;

    /**
     * Insertion order follows the order of the specs, which is also the order of the indicators in
     * the bar.
     */
    private final Map<String, TabSpec> tabs = new LinkedHashMap<>();
    private final Map<String, View> indicators = new LinkedHashMap<>();
    private final List<ActivityListener> activityListeners = new ArrayList<>();
    /**
     * Kept so that getTitleBarColor gives the same day or night colour that initTabs chose.
     */
    private boolean nightMode;
    private boolean active;
    /**
     * Set in onDestroy; isViewValid reads it so that helpers stop touching the views.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate has set the content view, so the page
        // view exists by now. The instanceof check keeps a second call from wrapping the page
        // twice.
        if (enableSlideBack()) {
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            if (content != null && content.getChildCount() > 0 && !(content.getChildAt(0) instanceof SwipeBackLayout)) {
                // Only the first child of the content view is moved into the swipe layout. A
                // completed swipe calls onBackPressed, so it acts the same as the back key.
                View page = content.getChildAt(0);
                content.removeView(page);
                SwipeBackLayout swipeLayout = new SwipeBackLayout(this, new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
                swipeLayout.addView(page);
                content.addView(swipeLayout);
            }
        }
    }

    /**
     * Finds the tab views in the content view (or in root when given) and colours the tab bar and
     * the status bar for day or night.
     */
    protected void initTabs(View root, boolean nightMode) {
        // nightMode is assigned first because getTitleBarColor, called below, reads it.
        this.nightMode = nightMode;
        // Must run after the content view is set, and before setTabs, which uses tabContainer and
        // tabHost.
        View host = root != null ? root.findViewById(getTabHostId()) : findViewById(getTabHostId());
        tabContainer = (ViewGroup) host.findViewById(android.R.id.tabs);
        tabHost = new TabHost(android.R.id.tabcontent);
        tabContainer.setBackgroundColor(getResources().getColor(nightMode ? R.color.tab_bar_bg_night : R.color.tab_bar_bg));
        // Setting the window's status-bar colour needs API level 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getTitleBarColor());
        }
    }

    /**
     * Puts one indicator per tab in the tab bar (a tap shows its tab) and shows the tab with the
     * given tag, or the first tab when the tag is null.
     */
    protected void setTabs(String currentTag, List<TabSpec> specs) {
        // A second call replaces all the tabs and indicators; the bar is emptied before the new
        // indicators are added.
        tabs.clear();
        indicators.clear();
        tabContainer.removeAllViews();
        // The spec is final so that each click listener captures its own tag.
        for (final TabSpec spec : specs) {
            tabs.put(spec.tag, spec);
            View indicator = createTabIndicator(spec.tag, spec.titleId, spec.iconId);
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabHost.setCurrentTabByTag(spec.tag);
                }
            });
            // Zero width with weight 1 shares the bar equally; for example, 4 tabs each get a
            // quarter of its width.
            tabContainer.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            indicators.put(spec.tag, indicator);
        }
        if (!specs.isEmpty()) {
            // A null tag selects the first spec. An empty list shows nothing and leaves
            // isHomeTabReady false.
            tabHost.setCurrentTabByTag(currentTag != null ? currentTag : specs.get(0).tag);
        }
    }

    public View getTabIndicator(String tag) {
        return indicators.get(tag);
    }

    public Fragment getCurrentTabFragment() {
        // Returns null before initTabs has run.
        return tabHost == null ? null : tabHost.getCurrentFragment();
    }

    /** Whether the tabs are set up (a tab is shown). */
    public boolean isHomeTabReady() {
        return tabHost != null && tabHost.getCurrentTabTag() != null;
    }

    @Override
    public boolean isViewValid() {
        // False once the screen is finishing or has been destroyed.
        return !destroyed && !isFinishing();
    }

    /** Whether the screen is resumed. */
    public boolean isActive() {
        return active;
    }

    public void addActivityListener(ActivityListener listener) {
        // Null listeners and repeats are ignored, so each listener is called once per event.
        if (listener != null && !activityListeners.contains(listener)) {
            activityListeners.add(listener);
        }
    }

    /**
     * Builds the view for one tab; setTabs adds its click listener and layout parameters.
     */
    protected abstract View createTabIndicator(String tabName, int titleId, int iconId);

    /** Called after the tab with this tag became current; previous is the fragment it replaced. */
    protected void onTabChanged(String tabName, Fragment current, Fragment previous) {
    }

    /**
     * The id of the view that holds android:id/tabs and android:id/tabcontent.
     */
    public abstract int getTabHostId();

    /** The colour of the bar above the screen (the status bar). */
    public int getTitleBarColor() {
        // The same resource as the tab bar background, so the status bar matches the tab bar.
        return getResources().getColor(nightMode ? R.color.tab_bar_bg_night : R.color.tab_bar_bg);
    }

    /** Whether a swipe from the left edge closes the screen. */
    protected boolean enableSlideBack() {
        // Return false to keep the page unwrapped, with no swipe-to-close.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // The loop runs over a copy, so a listener may add listeners during its callback without a
        // ConcurrentModificationException.
        for (ActivityListener listener : new ArrayList<>(activityListeners)) {
            listener.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        for (ActivityListener listener : new ArrayList<>(activityListeners)) {
            listener.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // destroyed is set before super.onDestroy so that isViewValid is already false during
        // teardown. Clearing the list drops the references to the listeners.
        destroyed = true;
        activityListeners.clear();
        super.onDestroy();
    }
}

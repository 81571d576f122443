/*
 * Gives the app's screens a shared frame that subclasses shape by overriding hooks that return 0,
 * false or true here. onCreate reads the theme mode first and then calls initContent. initContent
 * lays out getLayoutId(), finds the optional title views and, where isSwipeAllowed is true, moves
 * the page into a SwipeBackLayout. refreshTheme then applies the day or night background, unless
 * the screen is already finishing. Every resume compares nightMode with the current setting, so a
 * change made elsewhere reaches the screen when it returns. Adapters passed to attachAdapter get
 * each lifecycle step after the screen's own, and onDestroy marks the screen destroyed before
 * releasing them.
 */
package com.ss.android.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.app.CommonActivity;
import com.ss.android.common.app.IBaseFragmentActivity;
import com.ss.android.common.component.RecyclerAdapter;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.view.SwipeBackLayout;
import com.ss.android.theme.NightModeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: lays out getLayoutId() and finds its title bar (title, back, right text,
 * progress, more), follows night mode, lets a swipe from the left edge close the screen where
 * allowed, and passes its lifecycle to attached list adapters.
 */
public class BaseActivity extends CommonActivity implements IBaseFragmentActivity {
    protected BaseAppData appData;
    protected TextView titleView;
    protected View backButton;
    protected View moreButton;
    protected TextView rightText;
    protected ProgressBar titleProgress;
    /**
     * Null until initSwipeLayout runs, so it stays null on screens that never allow swipe.
     */
    protected SwipeBackLayout swipeLayout;
    /** Whether night colors are shown. */
    protected boolean nightMode;
    /** The theme mode (getThemeMode) taken at creation: 0 follows night mode, other values stay in day. */
    protected int nightModeState;

    /**
     * Holds no duplicates and is emptied in onDestroy, so the screen stops referencing the
     * adapters once it is gone.
     */
    private final List<RecyclerAdapter> adapters = new ArrayList<>();
    /**
     * Set at the start of onDestroy, so hasBeenDestroyed and isViewValid already report it while
     * the adapters are torn down.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = BaseAppData.getInstance();
        // Read once before initContent, so the subclass's mode holds for the screen's whole life;
        // later theme checks all compare against this stored value.
        nightModeState = getThemeMode();
        initContent();
        // A screen finished during setup gets no theme.
        if (!isFinishing()) {
            refreshTheme();
        }
    }

    /**
     * Sets the content view and finds the title bar. Subclasses read their extras, call this, then
     * fill the screen.
     */
    protected void initContent() {
        setContentView(getLayoutId());
        // Every title view is optional; a layout without one leaves the field null, which is why
        // users such as BrowserFragment check for null.
        titleView = (TextView) findViewById(R.id.title);
        backButton = findViewById(R.id.back);
        moreButton = findViewById(R.id.more_action);
        rightText = (TextView) findViewById(R.id.right_text);
        titleProgress = (ProgressBar) findViewById(R.id.right_progress);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackBtnClick();
                }
            });
        }
        // Only screens that opt in get wrapped; everywhere else swipeLayout stays null and is
        // never touched.
        if (isSwipeAllowed()) {
            initSwipeLayout();
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            // The parent check keeps a second wrap from adding the layout twice, and an empty
            // content view has nothing to move.
            if (swipeLayout.getParent() == null && content.getChildCount() > 0) {
                // The laid-out page is the content's first child; it is moved under the swipe
                // layout, which then takes its place in the content.
                View page = content.getChildAt(0);
                content.removeView(page);
                swipeLayout.addView(page);
                content.addView(swipeLayout);
            }
            swipeLayout.setSwipeEnabled(isSwipeEnabledByDefault());
        }
    }

    protected int getLayoutId() {
        // Subclasses return their layout resource here; initContent passes it straight to
        // setContentView.
        return 0;
    }

    /**
     * Creates the swipe layout the page is put in. A subclass may call it before onCreate.
     */
    protected void initSwipeLayout() {
        // A layout already created, for instance by a subclass before onCreate, is kept, so
        // initContent wraps the page in that same instance.
        if (swipeLayout == null) {
            swipeLayout = new SwipeBackLayout(this, new Runnable() {
                @Override
                public void run() {
                    // A finished swipe and a back press share closeActivity, so overriding it
                    // changes both.
                    closeActivity();
                }
            });
        }
    }

    protected boolean isSwipeAllowed() {
        // Swipe wrapping is off unless a subclass returns true.
        return false;
    }

    protected boolean isSwipeEnabledByDefault() {
        // A subclass can return false to wrap the page but start with swipe turned off.
        return true;
    }

    /**
     * The kind of screen; screens hosting a single page (login, browser) return 2. Nothing here
     * depends on it.
     */
    protected int getActivityType() {
        return 0;
    }

    /**
     * How web views of this screen are released when it is destroyed (see BrowserFragment): 0 not
     * explicitly, other values destroy them.
     */
    protected int getDestroyMode() {
        return 0;
    }

    /**
     * Closes the screen as a back press would; also what a completed swipe does.
     */
    protected void closeActivity() {
        onBackPressed();
    }

    /** The title's back button: the screen may hide its keyboard first (hideKeyboardBeforeExit). */
    protected void onBackBtnClick() {
        // Both this and hideKeyboardBeforeExit end in onBackPressed; overriding them affects only
        // the title's back button, not the system back key.
        hideKeyboardBeforeExit();
    }

    /** Leaves as a back press does; a screen with a keyboard hides it first and leaves after. */
    protected void hideKeyboardBeforeExit() {
        onBackPressed();
    }

    /** The title bar's style: 0 the usual one; -1 a screen that sets up its own title. Nothing here depends on it. */
    public int getHeaderStyle() {
        return 0;
    }

    /** How the screen is shown: 0 usual, 1 a page for writing. Nothing here depends on it. */
    protected int getDisplayMode() {
        return 0;
    }

    protected int getThemeMode() {
        return 0;
    }

    protected int getDayBackgroundRes() {
        // 0 means no background; refreshTheme then leaves the page's own background as it is.
        return 0;
    }

    protected int getNightBackgroundRes() {
        return 0;
    }

    protected boolean isNightModeToggleEnabled() {
        // True only for theme mode 0, the same condition refreshTheme and onResume place before
        // asking NightModeHelper.
        return nightModeState == 0;
    }

    /**
     * Takes the current night mode, sets the page background for it and tells onNightModeChanged.
     */
    protected void refreshTheme() {
        // Example: theme mode 1 with night mode on gives nightMode false, so the day background is
        // used.
        nightMode = nightModeState == 0 && NightModeHelper.isNightMode();
        int background = nightMode ? getNightBackgroundRes() : getDayBackgroundRes();
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // The background goes on the content's first child, which is the swipe layout when the
        // page was wrapped and the page itself otherwise.
        if (background != 0 && content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setBackgroundResource(background);
        }
        // Called even when no background resource is given, so subclasses can recolor their own
        // views on every theme pass.
        onNightModeChanged();
    }

    protected void onNightModeChanged() {
    }

    public void showToast(int iconRes, String text) {
        ToastUtils.showToast(this, iconRes, text);
    }

    /**
     * The adapter follows this screen's resume, pause, stop and destroy.
     */
    public void attachAdapter(RecyclerAdapter adapter) {
        // Null and repeated adapters are ignored, so each adapter receives every lifecycle call
        // exactly once.
        if (adapter != null && !adapters.contains(adapter)) {
            adapters.add(adapter);
        }
    }

    public boolean hasBeenDestroyed() {
        return destroyed;
    }

    @Override
    public boolean isViewValid() {
        // Turns false as soon as finishing starts, before onDestroy sets destroyed.
        return !destroyed && !isFinishing();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-themes only on a change, for example night mode switched while this screen was in the
        // background.
        if (nightMode != (nightModeState == 0 && NightModeHelper.isNightMode())) {
            refreshTheme();
        }
        // Adapters resume after the activity itself has resumed.
        for (RecyclerAdapter adapter : adapters) {
            adapter.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (RecyclerAdapter adapter : adapters) {
            adapter.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (RecyclerAdapter adapter : adapters) {
            adapter.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Marked first, so adapters tearing down already see the screen as destroyed.
        destroyed = true;
        for (RecyclerAdapter adapter : adapters) {
            adapter.onDestroy();
        }
        // Cleared before super.onDestroy, so no later lifecycle call can reach a destroyed
        // adapter.
        adapters.clear();
        super.onDestroy();
    }
}

/*
 * Finds the feed child by its container id through getChildFragmentManager each time instead of
 * keeping a reference, so a child the system restored after recreation is found the same way. Tab
 * changes arrive through onSelected and onUnselected. The page is told it is primary either at
 * once or, through primaryPending, on the next onResume. The activity's refresh button is wired
 * while this tab is selected and unwired when the tab is left.
 */
package com.ss.android.essay.base.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.TabFragment;
import com.ss.android.essay.base.feed.ui.EssayFeedFragment;
import com.ss.android.essay.base.publish.ui.UgcPublishEssayActivity;

/**
 * The home tab: holds the category feed (an EssayFeedFragment of the home category, the child in
 * home_feed_container, seen as a {@link MainPageCallback}), tells it when the tab is shown and left,
 * and refreshes it on request (the home tab tapped again, the screen's refresh button). Its publish
 * button opens the publish screen.
 */
public class ListItem extends Fragment implements TabFragment {
    /**
     * Set when a select arrives before the page can be told. It is used in onResume and cleared on
     * unselect, so a tab that was left does not claim primary later.
     */
    private boolean primaryPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the feed is made once; when the tab comes back it is still there
        if (getChildFragmentManager().findFragmentById(R.id.home_feed_container) == null) {
            // commitNow adds the child synchronously, so a getFeedPage call right after this finds
            // it.
            getChildFragmentManager().beginTransaction().add(R.id.home_feed_container, new EssayFeedFragment()).commitNow();
        }
        view.findViewById(R.id.publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // main_tab is the reference the publish screen receives for this entry point.
                UgcPublishEssayActivity.startWithReference(v.getContext(), "main_tab");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MainPageCallback page = getFeedPage();
        // Delivers the deferred notice once; a resume with no pending select does nothing.
        if (primaryPending && page != null) {
            primaryPending = false;
            page.onSetAsPrimaryPage();
        }
    }

    /** Reloads the feed from the top; source names what asked, for the stats. */
    public void refresh(String source) {
        MainPageCallback page = getFeedPage();
        // Does nothing while the fragment is detached or before the child exists.
        if (page == null) {
            return;
        }
        // The event is logged with the page's tab name and the source before the refresh starts.
        AppLog2.onEvent(getActivity(), page.getPageTabName(), source);
        page.pullRefresh();
    }

    @Override
    public void onSelected(TabFragment fragment) {
        // The refresh button is wired only if the activity implements MainTabListener; otherwise
        // it is left as it is.
        if (getActivity() instanceof MainTabListener) {
            View refreshButton = ((MainTabListener) getActivity()).getRefreshView();
            if (refreshButton != null) {
                // A new listener is set on every select, replacing whatever the previous tab put
                // on the shared button.
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refresh("click_refresh_button");
                    }
                });
            }
        }
        // a tab selected while this page is not resumed yet (the screen being created) tells the
        // feed once it is
        MainPageCallback page = getFeedPage();
        // The else branch also covers a select that comes before the child is added: the flag
        // waits for onResume, which looks up the page again.
        if (page != null && isResumed()) {
            page.onSetAsPrimaryPage();
        } else {
            primaryPending = true;
        }
    }

    @Override
    public void onUnselected(TabFragment fragment) {
        // Cleared first, so a select that was still pending is not delivered after the tab has
        // been left.
        primaryPending = false;
        if (getActivity() instanceof MainTabListener) {
            View refreshButton = ((MainTabListener) getActivity()).getRefreshView();
            if (refreshButton != null) {
                // A null listener stops taps on the shared button from reaching this tab's feed.
                refreshButton.setOnClickListener(null);
            }
        }
        MainPageCallback page = getFeedPage();
        if (page != null) {
            page.onUnsetAsPrimaryPage();
        }
    }

    private MainPageCallback getFeedPage() {
        // Returns null while the fragment is not added, so calls made before attach or after
        // removal skip their work.
        if (!isAdded()) {
            return null;
        }
        Fragment child = getChildFragmentManager().findFragmentById(R.id.home_feed_container);
        // Any other fragment type in the container gives null, and every caller then skips its
        // work.
        return child instanceof MainPageCallback ? (MainPageCallback) child : null;
    }
}

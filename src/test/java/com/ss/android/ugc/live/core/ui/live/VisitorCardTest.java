/*
 * Reuses a LiveRoomTest instance for its setUp, tearDown and helpers, so each test gets a fresh
 * server and the room activity is destroyed through that instance's controller. A test logs in as
 * s-1001 or as the anchor's session s-1002 and opens room 501. It then taps the viewer Quiet Fox
 * in the watching list and checks the card's buttons, which differ by who looks, and what the
 * server stored.
 */
package com.ss.android.ugc.live.core.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ss.android.testing.Loop;
import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.ui.chatroom.interaction.LiveInteractionFragment;
import com.ss.android.ugc.live.core.ui.profile.visitor.VisitorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A viewer's card in the live room, opened by tapping them, in the mode of who looks. */
@RunWith(RobolectricTestRunner.class)
public class VisitorCardTest {
    /**
     * An instance rather than static calls alone, because open() keeps the activity's controller
     * in it for tearDown.
     */
    private final LiveRoomTest room = new LiveRoomTest();

    @Before
    public void setUp() throws Exception {
        room.setUp();
    }

    @After
    public void tearDown() {
        room.tearDown();
    }

    /** Taps the viewer's avatar in the overlay and waits for their card to load their room profile. */
    private VisitorDialog openCard(LiveInteractionFragment overlay, String name) {
        // Avatars are found by their content description, which holds the viewer's name.
        RecyclerView viewers = overlay.getView().findViewById(R.id.watch_user_list_view);
        Loop.until(() -> avatar(viewers, name) != null);
        View avatar = avatar(viewers, name);
        // The list item behind the avatar, read from the adapter's private data field at the
        // avatar's adapter position.
        Object tapped = ((java.util.List<?>) ReflectionHelpers.getField(viewers.getAdapter(), "data"))
                .get(viewers.getChildAdapterPosition(avatar));
        avatar.performClick();
        Loop.until(() -> ShadowDialog.getLatestDialog() instanceof VisitorDialog);
        VisitorDialog card = (VisitorDialog) ShadowDialog.getLatestDialog();
        // Compares references: the card first holds the tapped list item, and only once that field
        // holds another object has the room profile replaced it.
        Loop.until(() -> ReflectionHelpers.getField(card, "user") != tapped);
        return card;
    }

    private static View avatar(RecyclerView viewers, String name) {
        for (int i = 0; i < viewers.getChildCount(); i++) {
            // Matches the whole description, not a part of it.
            if (name.contentEquals(viewers.getChildAt(i).getContentDescription())) {
                return viewers.getChildAt(i);
            }
        }
        return null;
    }

    private static String label(Dialog card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void aViewerFollowsAndReportsAnotherViewerFromTheirCard() throws Exception {
        LiveRoomTest.logIn("s-1001");
        VisitorDialog card = openCard(LiveRoomTest.openRoom(room), "Quiet Fox");

        // a viewer without the room's permission gets no ban button
        assertEquals(View.GONE, card.findViewById(R.id.no_speak).getVisibility());
        assertEquals("Profile", label(card, R.id.home_page));
        card.findViewById(R.id.following).performClick();
        Loop.until(() -> "Following".equals(label(card, R.id.following)));
        // User 2001's profile, read as s-1001, must show follow_status 1, so the follow reached
        // the server.
        assertTrue(LiveRoomTest.call("/live/user/2001/profile/", "s-1001", null).contains("\"follow_status\":1"));

        card.findViewById(R.id.report).performClick();
        // The report's answer comes back as a toast.
        Loop.until(() -> "Reported, thank you".equals(LiveRoomTest.toast()));
    }

    @Test
    public void theAnchorBansAViewerFromTheirCard() throws Exception {
        LiveRoomTest.logIn("s-1002");
        VisitorDialog card = openCard(LiveRoomTest.openRoom(room), "Quiet Fox");

        // the anchor's card of a viewer: the home page button bans, report manages admins
        assertEquals("Admin", label(card, R.id.report));
        assertEquals("Ban", label(card, R.id.home_page));
        card.findViewById(R.id.home_page).performClick();

        Loop.until(() -> "Unban".equals(label(card, R.id.home_page)));
        assertEquals("Banned from chat", LiveRoomTest.toast());
        // With room_id given, the profile carries the room's silence_flag, which must now be 1.
        assertTrue(LiveRoomTest.call("/live/user/2001/profile/?room_id=501", "s-1002", null).contains("\"silence_flag\":1"));
    }
}

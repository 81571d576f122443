/*
 * Shows one user's fan-ticket ranking as plain text rows. start() puts the user id into the
 * intent. onCreate builds a ListView over an empty ArrayAdapter and hands LiveApi.call a Callable
 * together with a handler on the main looper. The Callable fetches user/<id>/tickets/ and turns
 * each entry of its ranks array into one line. handleMessage then receives either an Exception or
 * that list of lines. The adapter is the only state that onCreate and handleMessage share, so it
 * must exist before any message is handled.
 */
package com.ss.android.ugc.live.core.ui.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ss.android.ugc.live.core.app.api.LiveApi;
import com.ss.android.ugc.live.core.app.api.exceptions.ApiExceptionHandler;
import com.ss.android.ugc.live.core.ui.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The users who gave an anchor the most fan tickets, most first. */
public class TicketListActivity extends Activity implements Handler.Callback {
    private static final String EXTRA_USER_ID = "user_id";

    /**
     * The handler is bound to the main looper with this activity as its callback, so handleMessage
     * always runs on the main thread, where the adapter may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private ArrayAdapter<String> adapter;

    public static void start(Context context, long userId) {
        Intent intent = new Intent(context, TicketListActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.live_ticket_list_title);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        setContentView(list);
        // A missing extra gives 0, and the request then goes to user/0/tickets/.
        final long userId = getIntent().getLongExtra(EXTRA_USER_ID, 0);
        LiveApi.call(handler, 0, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                // getJSONArray and getJSONObject throw JSONException when a key is missing, so one
                // malformed entry fails the whole call rather than skipping a row.
                JSONArray ranks = ((JSONObject) LiveApi.get("user/" + userId + "/tickets/")).getJSONArray("ranks");
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < ranks.length(); i++) {
                    JSONObject rank = ranks.getJSONObject(i);
                    // An entry such as {user:{nickname:"a"}, ticket_count:5} is formatted through
                    // live_ticket_item with ("a", 5). optString keeps a missing nickname from
                    // failing the row, but getInt still needs ticket_count.
                    lines.add(getString(R.string.live_ticket_item, rank.getJSONObject("user").optString("nickname"),
                            rank.getInt("ticket_count")));
                }
                return lines;
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message msg) {
        // Errors go to ApiExceptionHandler even while the activity is finishing; only the list
        // update is skipped in that case.
        if (msg.obj instanceof Exception) {
            ApiExceptionHandler.handle(this, (Exception) msg.obj);
        } else if (!isFinishing()) {
            adapter.addAll((List<String>) msg.obj);
        }
        // Returning true marks the message as handled by this callback.
        return true;
    }
}

/*
 * Shows the posts still under review in a list, fetching them again on every resume, and in the
 * review area lets the signed-in user vote to approve or reject each one. Network calls run on
 * short-lived threads, and their results are posted back through mainHandler, so items, the
 * adapter and the empty view are only touched on the main thread. The loading flag keeps to one
 * list fetch at a time; a vote refreshes its item's counts from the server's reply, and the
 * adapter then redraws.
 */
package com.ss.android.essay.base.audit.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.sdk.app.SessionManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The third tab: the newest posts, not yet through review. In the review area (AppData.isAuditArea)
 * the signed-in user votes on each, funny or not funny, once; elsewhere the posts are only shown
 * (the "fresh" tab).
 */
public class AuditFragment extends Fragment {
    static final String AUDIT_LIST_URL = "http://isub.service.example/2/essay/zone/audit/list/";
    static final String AUDIT_VOTE_URL = "http://isub.service.example/2/essay/zone/audit/vote/";
    /**
     * These are the values sent as the vote parameter; userVote holds the server's value, with 0
     * read as not yet voted.
     */
    static final int VOTE_APPROVE = 1;
    static final int VOTE_REJECT = 2;

    /** A post waiting for review, with its votes. */
    static class AuditItem {
        /**
         * The server's group_id, which is also the adapter's item id and the id sent with a vote.
         */
        long groupId;
        String content;
        String userName;
        int approveCount;
        int rejectCount;
        /**
         * 0 until the user has voted; any other value hides the vote buttons.
         */
        int userVote;
    }

    /**
     * Worker threads post their results here so the list and the views change only on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by the adapter and replaced only on the main thread after a successful fetch.
     */
    private final List<AuditItem> items = new ArrayList<>();
    private AuditAdapter adapter;
    private TextView emptyView;
    /**
     * True while a fetch thread is running; it is set and cleared only on the main thread.
     */
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.audit_fragment, container, false);
        ListView listView = (ListView) root.findViewById(R.id.audit_list);
        emptyView = (TextView) root.findViewById(R.id.audit_empty);
        adapter = new AuditAdapter();
        listView.setAdapter(adapter);
        // items outlive the view, so when the view is rebuilt with posts already loaded, the empty
        // text is hidden at once.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume fetches again, but a resume while a fetch is still running is skipped by
        // the loading check.
        load();
    }

    private void load() {
        if (loading) {
            return;
        }
        loading = true;
        new Thread("AuditList") {
            @Override
            public void run() {
                List<AuditItem> list = null;
                try {
                    // Asks for 20 posts; any exception, including a reply without data or essays,
                    // leaves list null.
                    JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, AUDIT_LIST_URL + "?count=20"));
                    if ("success".equals(json.optString("message"))) {
                        list = new ArrayList<>();
                        JSONArray array = json.getJSONObject("data").getJSONArray("essays");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject essay = array.getJSONObject(i);
                            AuditItem item = new AuditItem();
                            // A post without group_id throws here, and the whole page is dropped
                            // rather than just that post.
                            item.groupId = essay.getLong("group_id");
                            item.content = essay.optString("content");
                            item.userName = essay.optString("user_name");
                            readVotes(item, essay);
                            list.add(item);
                        }
                    }
                } catch (Exception e) {
                    Logger.w("AuditFragment", "audit list exception: " + e);
                }
                final List<AuditItem> result = list;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even on failure so that the next resume can try again.
                        loading = false;
                        // On failure the posts already shown stay as they are instead of being
                        // emptied.
                        if (result != null) {
                            items.clear();
                            items.addAll(result);
                        }
                        // The fetch can finish after the view is gone, so items are updated but
                        // the views are touched only while the view exists.
                        if (getView() != null) {
                            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }.start();
    }

    private void vote(final AuditItem item, final int vote) {
        // When signed out, no vote is sent; the user is asked to sign in and then has to tap
        // again.
        if (!SessionManager.getInstance().isLogin()) {
            SessionManager.getInstance().promptLogin(getActivity());
            return;
        }
        // The buttons stay visible until the reply's user_vote reaches the item, so each tap
        // before then sends its own request.
        new Thread("AuditVote") {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("group_id", String.valueOf(item.groupId)));
                    params.add(new BasicNameValuePair("vote", String.valueOf(vote)));
                    // Posts group_id and the vote value; the reply's data object carries the new
                    // counts and user_vote.
                    final JSONObject json = new JSONObject(NetworkUtils.executePost(-1, AUDIT_VOTE_URL, params));
                    if ("success".equals(json.optString("message"))) {
                        ok = true;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A reply without data leaves the counts unchanged, because
                                // readVotes ignores null.
                                readVotes(item, json.optJSONObject("data"));
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.w("AuditFragment", "vote exception: " + e);
                }
                // Either an exception or a reply whose message is not "success" ends in a single
                // toast.
                if (!ok) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // No toast is shown once the fragment is no longer attached to an
                            // activity.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.audit_vote_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Missing keys read as 0, so a reply without user_vote shows the buttons again.
     */
    private static void readVotes(AuditItem item, JSONObject json) {
        if (json != null) {
            item.approveCount = json.optInt("approve_count");
            item.rejectCount = json.optInt("reject_count");
            item.userVote = json.optInt("user_vote");
        }
    }

    private class AuditAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AuditItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The group id serves as the row's id.
            return items.get(position).groupId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row has every field set again below, so no text from its earlier post
            // remains.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.audit_item, parent, false);
            final AuditItem item = getItem(position);
            ((TextView) view.findViewById(R.id.audit_author)).setText(item.userName);
            ((TextView) view.findViewById(R.id.audit_content)).setText(item.content);
            // The vote area is shown only in the review area; elsewhere the list is read-only.
            view.findViewById(R.id.audit_votes).setVisibility(AppData.getInstance().isAuditArea() ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.audit_counts)).setText(
                    getString(R.string.audit_counts, item.approveCount, item.rejectCount));
            View approve = view.findViewById(R.id.audit_approve);
            View reject = view.findViewById(R.id.audit_reject);
            // one vote per post: the buttons go once the user has voted
            approve.setVisibility(item.userVote == 0 ? View.VISIBLE : View.GONE);
            // Both buttons follow the same rule, so the user sees either both or neither.
            reject.setVisibility(item.userVote == 0 ? View.VISIBLE : View.GONE);
            // The listeners are set on every bind so that a recycled row votes for the post it
            // shows now.
            approve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vote(item, VOTE_APPROVE);
                }
            });
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vote(item, VOTE_REJECT);
                }
            });
            return view;
        }
    }
}

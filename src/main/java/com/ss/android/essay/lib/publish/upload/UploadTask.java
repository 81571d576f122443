/*
 * Builds a post's form fields from a draft when constructed, then sends them with the draft's
 * media files in one multipart request when run. The fields are captured at construction, so later
 * changes to the draft's text or cover time do not reach the request, while the media list is read
 * at run time. The JSON reply decides the result: a Long group id on success, an UploadResult
 * otherwise.
 */
package com.ss.android.essay.lib.publish.upload;

import com.ss.android.common.http.multipart.MultiPart;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.lib.publish.model.MediaItem;
import com.ss.android.essay.lib.publish.model.PublishDraft;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one draft to the server in one multipart request: the text, channel, activity and anonymous
 * flag, and the pictures (image_0, image_1, ...) or the video with its cover time.
 */
public class UploadTask {
    static final String POST_URL = "http://isub.service.example/2/essay/zone/ugc/post/";

    /** What the server said about a refused post; groupId is the same post already there (else 0). */
    public static class UploadResult {
        /**
         * Read from data.group_id even when the post is refused; 0 when there is no data.
         */
        public final long groupId;
        public final String message;

        public UploadResult(long groupId, String message) {
            this.groupId = groupId;
            this.message = message;
        }
    }

    private final PublishDraft draft;
    private final List<BasicNameValuePair> params = new ArrayList<>();

    public UploadTask(PublishDraft draft, int categoryId, long activityId, int anonymous, boolean ignoreDuplicate) {
        this.draft = draft;
        params.add(new BasicNameValuePair("content", draft.getText()));
        params.add(new BasicNameValuePair("category_id", String.valueOf(categoryId)));
        // An id of 0 or below leaves the field out.
        if (activityId > 0) {
            params.add(new BasicNameValuePair("activity_id", String.valueOf(activityId)));
        }
        params.add(new BasicNameValuePair("is_anonymous", String.valueOf(anonymous)));
        // Inverted: asking to ignore duplicates sends 0, and otherwise 1 is sent.
        params.add(new BasicNameValuePair("check_duplicate", ignoreDuplicate ? "0" : "1"));
        if (draft.isVideo()) {
            params.add(new BasicNameValuePair("cover_time", String.valueOf(draft.getCoverTime())));
        }
    }

    /** Posts the draft: the new group id, or an UploadResult when the server refused it. Throws on network errors. */
    public Object run() throws Exception {
        MultiPart multiPart = new MultiPart();
        List<MediaItem> media = draft.getMediaItems();
        for (int i = 0; i < media.size(); i++) {
            // Every file of a video draft is named video. Pictures are numbered by position:
            // image_0, image_1 and so on.
            String name = draft.isVideo() ? "video" : "image_" + i;
            multiPart.addPart(new MultiPart.FilePart(name, new File(media.get(i).path)));
        }
        // Network errors, and a reply that is not JSON, throw out of run; EssayUploader reports
        // either as a failure.
        JSONObject json = new JSONObject(NetworkUtils.executeMultipart(-1, POST_URL, params, multiPart));
        JSONObject data = json.optJSONObject("data");
        // Success needs both the message success and a data object. Otherwise the description
        // becomes the message, or null when it is absent.
        if ("success".equals(json.optString("message")) && data != null) {
            return data.optLong("group_id");
        }
        long groupId = data == null ? 0 : data.optLong("group_id");
        return new UploadResult(groupId, data == null ? null : data.optString("description", null));
    }
}

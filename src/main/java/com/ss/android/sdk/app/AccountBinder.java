/*
 * Edits the profile description and avatar, and both flows report back by messages on the caller's
 * handler. The description dialog sends a ProfileUpdateRequest directly. The avatar flow starts a
 * camera or album activity through the fragment, so the fragment must pass its onActivityResult
 * here. The camera writes into, and the album copy is written into, one cached file, which an
 * upload thread then sends as the photo part. BindListener hears each step before any network work
 * starts.
 */
package com.ss.android.sdk.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ss.android.common.dialog.AlertDialogBuilder;
import com.ss.android.common.http.multipart.MultiPart;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.ListDiffUtils;
import com.ss.android.newmedia.R;
import com.ss.android.theme.NightModeHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edits the parts of a profile that need a dialog or a picture: the description (sent with
 * ProfileUpdateRequest, answered with 1021/1022 on the handler) and the avatar (taken with the camera or
 * picked from the album by the page's fragment, uploaded to SessionManager.UPLOAD_PHOTO_URL, answered
 * with 1023 and the new avatar url or 1024 with the error code in arg1 and the server's text).
 */
public class AccountBinder {
    /**
     * Request codes for fragment.startActivityForResult; onActivityResult claims only these two.
     */
    static final int REQUEST_CAMERA = 10003;
    static final int REQUEST_ALBUM = 10004;

    /** The page the binder works for. */
    public interface BindListener {
        /** Where an avatar may come from: 0 the camera or the album, 1 only the album. */
        int getLoadMoreMode();

        /** The avatar pick ended without a picture. */
        void onLoadMore();

        /** The avatar upload started. */
        void onLoadMoreStart();

        /** A new description is being sent. */
        void onSignatureChanged(String description);
    }

    private final Activity activity;
    private final Fragment fragment;
    private final Handler handler;
    private final BindListener listener;
    /**
     * One file in the app's cache directory is reused for every avatar, so each new pick
     * overwrites the last.
     */
    private final File photoFile;

    public AccountBinder(Activity activity, Fragment fragment, Handler handler, BindListener listener) {
        this.activity = activity;
        this.fragment = fragment;
        this.handler = handler;
        this.listener = listener;
        photoFile = new File(activity.getCacheDir(), "avatar.jpg");
    }

    /**
     * @param retry   whether a failed update is being tried again; the message then follows the
     *                failure prefix
     * @param text    the description the field starts with
     * @param message the reason of the failure
     */
    public void showDescriptionDialog(boolean retry, String text, String message) {
        // No dialog is shown on a finishing activity.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(activity);
        builder.setTitle(R.string.account_desc_title);
        // Example: a retry with message X shows the failure text followed by X, while a first
        // attempt or an empty message shows the tip.
        if (retry && !StringUtils.isEmpty(message)) {
            builder.setMessage(activity.getString(R.string.ss_modify_failed) + message);
        } else {
            builder.setMessage(R.string.account_desc_tip);
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.ss_modify_username, null);
        final EditText input = (EditText) view.findViewById(R.id.input);
        // The cursor is placed after the existing text.
        if (!StringUtils.isEmpty(text)) {
            input.setText(text);
            input.setSelection(text.length());
        }
        builder.setView(view);
        builder.setPositiveButton(R.string.ss_modify_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trimmed text, possibly empty, is sent, and the listener hears of it before
                // the request goes out.
                String description = input.getText().toString().trim();
                listener.onSignatureChanged(description);
                new ProfileUpdateRequest(activity, handler, description, 0,
                        ProfileUpdateRequest.FIELD_DESCRIPTION).send();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /** Asks for a new avatar: from the camera or the album (see BindListener.getLoadMoreMode). */
    public void showAvatarDialog() {
        // Mode 1 skips the choice and opens the album at once.
        if (listener.getLoadMoreMode() == 1) {
            pickFromAlbum();
            return;
        }
        AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(activity);
        builder.setTitle(R.string.account_avatar_title);
        builder.setPositiveButton(R.string.account_avatar_camera, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // the camera app writes the photo through the app's file provider
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile));
                // The write grant lets the camera app save into the cached file behind the uri.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Started through the fragment, so the result arrives in the fragment's
                // onActivityResult, which has to forward it here.
                fragment.startActivityForResult(intent, REQUEST_CAMERA);
            }
        });
        builder.setNegativeButton(R.string.account_avatar_album, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pickFromAlbum();
            }
        });
        builder.show();
    }

    private void pickFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, REQUEST_ALBUM);
    }

    /** Takes the result of an avatar pick; false for results of other requests. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests are left to the caller.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
            return false;
        }
        // A cancel, or an album result without a uri, ends the flow through onLoadMore; camera
        // results need no data, since the photo is already in photoFile.
        if (resultCode != Activity.RESULT_OK
                || (requestCode == REQUEST_ALBUM && (data == null || data.getData() == null))) {
            listener.onLoadMore();
            return true;
        }
        // Null for the camera tells upload the file is already written.
        final Uri picked = requestCode == REQUEST_ALBUM ? data.getData() : null;
        listener.onLoadMoreStart();
        // The copy and the upload run on a new thread, and results come back only through handler
        // messages.
        new Thread("AvatarUpload") {
            @Override
            public void run() {
                upload(picked);
            }
        }.start();
        return true;
    }

    private void upload(Uri picked) {
        // 18 stays as the code when the reply is neither a success nor carries data.
        int error = 18;
        String message = null;
        try {
            // Album picks are copied into photoFile first, so both sources upload the same file.
            if (picked != null) {
                InputStream in = activity.getContentResolver().openInputStream(picked);
                OutputStream out = new FileOutputStream(photoFile);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Both streams are closed even when the copy fails.
                    NetworkUtils.closeQuietly(in);
                    NetworkUtils.closeQuietly(out);
                }
            }
            MultiPart multiPart = new MultiPart();
            multiPart.addPart(new MultiPart.FilePart("photo", photoFile));
            JSONObject json = new JSONObject(NetworkUtils.executeMultipart(4096, SessionManager.UPLOAD_PHOTO_URL,
                    null, multiPart));
            JSONObject data = json.optJSONObject("data");
            // Success needs the message "success" and a data object; data's web_url is the new
            // avatar sent with 1023.
            if ("success".equals(json.optString("message")) && data != null) {
                handler.sendMessage(handler.obtainMessage(1023, data.optString("web_url")));
                return;
            }
            // A failure with data takes the server's description as text and its code through
            // ProfileUpdateRequest.errorCode.
            if (data != null) {
                message = data.optString("description", null);
                error = ProfileUpdateRequest.errorCode(data);
            }
        } catch (Throwable e) {
            // Any throwable, from the copy, the request or parsing the reply, becomes the code
            // chosen by ListDiffUtils.checkApiException.
            error = ListDiffUtils.checkApiException(activity, e);
        }
        // Every path except success ends here, so each upload sends exactly one of 1023 or 1024.
        Message msg = handler.obtainMessage(1024, message);
        msg.arg1 = error;
        handler.sendMessage(msg);
    }
}

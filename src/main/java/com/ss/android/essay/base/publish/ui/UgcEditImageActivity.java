/*
 * Reads the source path, output directory, file name and file type from its intent, and decodes
 * the source once into a bitmap. Until done is pressed, the turn exists only as a rotation of the
 * view. save then applies that rotation to the pixels and writes the file. Any failure shows a
 * toast, and a write failure leaves the screen open with no result set.
 */
package com.ss.android.essay.base.publish.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ss.android.common.util.FileUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.sdk.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Edits a picked picture: turns it a quarter at each tap of "rotate"; "done" writes the result to
 * dir/name (PNG for a PNG source, else JPEG) and returns intent_result_edit_path (the picture edited)
 * and intent_result_final_path (the file written).
 */
public class UgcEditImageActivity extends BaseActivity {
    private String path;
    private String outDir;
    private String outName;
    private int type;
    /**
     * Always one of 0, 90, 180 or 270.
     */
    private int degrees;
    private ImageView imageView;
    private Bitmap bitmap;

    /**
     * type decides the output format, so pass the source's FileUtils type.
     */
    public static void startForResult(Activity activity, String path, String dir, String name, int type, int requestCode) {
        Intent intent = new Intent(activity, UgcEditImageActivity.class);
        intent.putExtra("edit_path", path);
        intent.putExtra("edit_dir", dir);
        intent.putExtra("edit_name", name);
        intent.putExtra("edit_type", type);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ugc_edit_image_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        path = intent.getStringExtra("edit_path");
        outDir = intent.getStringExtra("edit_dir");
        outName = intent.getStringExtra("edit_name");
        type = intent.getIntExtra("edit_type", FileUtils.TYPE_UNKNOWN);
        // The whole file is decoded at full size; a missing path and an undecodable file both end
        // as null.
        bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            ToastUtils.showToast(this, R.string.publish_edit_media_error);
            // The screen closes before its views are set up and sets no result, so the caller sees
            // a cancelled result.
            finish();
            return;
        }
        titleView.setText(R.string.ugc_edit_image_title);
        rightText.setText(R.string.label_done);
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        imageView = (ImageView) findViewById(R.id.edit_image);
        imageView.setImageBitmap(bitmap);
        findViewById(R.id.edit_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: four taps go 90, 180, 270, then back to 0.
                degrees = (degrees + 90) % 360;
                // Only the view turns here; the bitmap itself stays unrotated until save.
                imageView.setRotation(degrees);
            }
        });
    }

    private void save() {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels; for 90 and 270 the result's width and height are
        // swapped.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File out = new File(outDir, outName);
        // Every type other than PNG, including the unknown default, is written as JPEG.
        boolean png = type == FileUtils.TYPE_PNG;
        try (OutputStream stream = new FileOutputStream(out)) {
            // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
            result.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (Exception e) {
            // A failed open or write keeps the screen open with no result set, so done can be
            // pressed again.
            ToastUtils.showToast(this, R.string.publish_edit_media_error);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("intent_result_edit_path", path)
                .putExtra("intent_result_final_path", out.getPath()));
        finish();
    }
}

/*
 * Shows short, centered toasts whose view is a vertical layout with an optional icon above the
 * text, and also holds a few screen-metric helpers. Every text overload, by resource id or by
 * string, ends in showToast(Context, int, String), passing 0 for no icon. showCustomToast instead
 * uses the framework's standard toast view, with a gravity the caller chooses.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Short toasts with an icon above the text. */
public class ToastUtils {

    public static void showToast(Context context, int textRes) {
        showToast(context, 0, textRes);
    }

    /** A plain short toast of the text (no icon). */
    public static void displayToast(Context context, int textRes) {
        showToast(context, 0, textRes);
    }

    public static void displayToast(Context context, String text) {
        showToast(context, 0, text);
    }

    public static void showToast(Context context, String text) {
        showToast(context, 0, text);
    }

    /** A toast of the text alone at the given gravity. */
    public static void showCustomToast(Context context, int textRes, int gravity) {
        if (context == null) {
            return;
        }
        // The application context keeps the toast from holding the calling activity.
        Toast toast = Toast.makeText(context.getApplicationContext(), textRes, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static void showCustomToast(Context context, int textRes) {
        showCustomToast(context, textRes, Gravity.CENTER);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimension by name; an id of 0 means it was not found, which gives
        // 0 pixels.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static float dip2Px(Context context, float dip) {
        // Scales by the display density, so 10 dip on a density-2.0 screen gives 20.0 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void showToast(Context context, int iconRes, int textRes) {
        if (context == null) {
            return;
        }
        // The string is resolved first, so the empty-text check below also covers an empty
        // resource.
        showToast(context, iconRes, context.getString(textRes));
    }

    public static void showToast(Context context, int iconRes, String text) {
        if (context == null || StringUtils.isEmpty(text)) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Icon resource 0 means no icon, and the text then sits alone in the layout.
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            layout.addView(icon);
        }
        TextView textView = new TextView(context);
        textView.setText(text);
        layout.addView(textView);
        // A toast with a custom view is built directly and given its view, unlike makeText.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}

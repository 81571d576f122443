/*
 * Wraps a platform AlertDialog in a small handle, with a fluent Builder that passes each setting
 * to an AlertDialog.Builder made with the given theme. Builder.create builds and wraps the dialog,
 * and Builder.show also shows it. Each handle method forwards to the dialog, except show, which
 * also tags the dialog's decor view with the handle.
 */
package com.ss.android.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/** A shown alert dialog, made by its {@link Builder} with the app's day or night theme. */
public class AlertDialogBuilder {

    /**
     * Set once by the constructor and never replaced, so every handle method acts on this same
     * dialog.
     */
    private final AlertDialog dialog;

    /**
     * Package-private: in this code only Builder.create makes a handle, passing a dialog it has
     * just built.
     */
    AlertDialogBuilder(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
        // the shown window keeps the dialog, and through this tag its wrapper, which callers hold weakly
        dialog.getWindow().getDecorView().setTag(this);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        dialog.setOnShowListener(listener);
    }

    /** The dialog's button (DialogInterface.BUTTON_*), or null before it is shown. */
    public Button getButton(int whichButton) {
        return dialog.getButton(whichButton);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public static class Builder {
        private final AlertDialog.Builder builder;

        /**
         * The theme resource goes to the platform builder, so every dialog this Builder creates
         * uses it.
         */
        public Builder(Context context, int themeResId) {
            builder = new AlertDialog.Builder(context, themeResId);
        }

        /**
         * Each setter forwards to the platform builder and returns this Builder so calls chain;
         * calling a setter again replaces its earlier value.
         */
        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        /**
         * Each call builds a new dialog from the settings so far, so two calls give two separate
         * dialogs, neither shown yet.
         */
        public AlertDialogBuilder create() {
            return new AlertDialogBuilder(builder.create());
        }

        /**
         * The returned handle is already showing, and its decor view already carries the tag that
         * show sets.
         */
        public AlertDialogBuilder show() {
            AlertDialogBuilder dialog = create();
            dialog.show();
            return dialog;
        }
    }
}

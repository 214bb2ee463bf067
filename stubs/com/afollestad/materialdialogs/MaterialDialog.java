// Stand-in for material-dialogs 0.9 (com.afollestad.materialdialogs.MaterialDialog and its
// Builder), with only the members the app calls. It shows a real android.app.AlertDialog: title,
// content and up to three buttons; a button runs its callback, then dismisses the dialog when
// autoDismiss is on; cancelable decides whether back press or an outside tap closes it.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * The library's MaterialDialog is itself a Dialog subclass; here the class only wraps an
 * AlertDialog and offers just show, dismiss and isShowing. Its Builder also takes texts only as
 * resource ids, while the library's Builder also accepts CharSequence.
 */
public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final Builder mBuilder;
    private final AlertDialog mDialog;

    private MaterialDialog(Builder builder) {
        mBuilder = builder;
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context);
        if (builder.title != null) b.setTitle(builder.title);
        if (builder.content != null) b.setMessage(builder.content);
        // Listeners are set on the buttons after show(), so that autoDismiss decides the dismiss.
        if (builder.positiveText != null) b.setPositiveButton(builder.positiveText, null);
        if (builder.negativeText != null) b.setNegativeButton(builder.negativeText, null);
        if (builder.neutralText != null) b.setNeutralButton(builder.neutralText, null);
        b.setCancelable(builder.cancelable);
        mDialog = b.create();
        mDialog.setCanceledOnTouchOutside(builder.cancelable);
    }

    public void show() {
        mDialog.show();
        bind(DialogInterface.BUTTON_POSITIVE, DialogAction.POSITIVE, mBuilder.onPositive);
        bind(DialogInterface.BUTTON_NEGATIVE, DialogAction.NEGATIVE, mBuilder.onNegative);
        bind(DialogInterface.BUTTON_NEUTRAL, DialogAction.NEUTRAL, mBuilder.onNeutral);
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    private void bind(int whichButton, final DialogAction action, final SingleButtonCallback callback) {
        Button button = mDialog.getButton(whichButton);
        if (button == null) return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onClick(MaterialDialog.this, action);
                if (mBuilder.autoDismiss) dismiss();
            }
        });
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;
        private SingleButtonCallback onNeutral;
        private boolean autoDismiss = true;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public Builder positiveText(int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            negativeText = context.getText(textRes);
            return this;
        }

        public Builder neutralText(int textRes) {
            neutralText = context.getText(textRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            onNeutral = callback;
            return this;
        }

        public Builder autoDismiss(boolean dismiss) {
            autoDismiss = dismiss;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}

/*
 * Picks view colours from resource pairs: the dark one when the app's configuration is in night
 * mode, the light one otherwise. The screen background uses the context given at construction,
 * while the static tints use the view's own context. The red tints are the same in both modes.
 */
package com.zenririx.android.zenririx.data;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.R;

/**
 * Colours for views, light or dark as BaseApplication.isDarkModeActive() says.
 */
public class ColoringUtils {

    private Context context;

    public ColoringUtils(Context context) {
        this.context = context;
    }

    public int getScreenBackgroundColor() {
        return color(context, R.color.screen_background, R.color.screen_background_dark);
    }

    public static void tintTextNormal(TextView textView) {
        textView.setTextColor(color(textView.getContext(), R.color.text_normal, R.color.text_normal_dark));
    }

    /**
     * Builds a new drawable on each call: a screen-background fill with a stroke of one
     * density-independent pixel rounded to whole pixels, so density 2.75 gives 3 and 0.75 gives 1.
     */
    public static void tintBorderBckg(View view) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color(view.getContext(), R.color.screen_background, R.color.screen_background_dark));
        background.setStroke(Math.round(view.getResources().getDisplayMetrics().density),
                color(view.getContext(), R.color.border, R.color.border_dark));
        view.setBackground(background);
    }

    public static void tintProgress(ProgressWheel progressWheel) {
        progressWheel.setBarColor(progressWheel.getResources().getColor(R.color.red));
    }

    public static void tintRedButton(TextView button) {
        button.setBackgroundColor(button.getResources().getColor(R.color.red));
        button.setTextColor(button.getResources().getColor(R.color.white));
    }

    public static void tintRedButtonDisabled(TextView button) {
        button.setBackgroundColor(button.getResources().getColor(R.color.red_disabled));
        button.setTextColor(button.getResources().getColor(R.color.white));
    }

    /**
     * Dark mode is read from the application's configuration through getInstance(), not from the
     * passed context, so the application must have been created first.
     */
    private static int color(Context context, int lightRes, int darkRes) {
        return context.getResources().getColor(BaseApplication.getInstance().isDarkModeActive() ? darkRes : lightRes);
    }
}

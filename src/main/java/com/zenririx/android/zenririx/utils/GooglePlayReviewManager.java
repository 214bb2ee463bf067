/*
 * Decides whether to ask the user for an app-store rating and runs a short dialog flow that stores
 * the answer in shared preferences. launchGooglePlayReviewIfNeeded checks stored gates in order
 * and shows the main dialog only when all of them pass. The main dialog's two buttons lead to a
 * like dialog or a dislike dialog. Any stored result stops future prompts. The like dialog's
 * neutral button only stores a reminder date, which blocks prompts for two days. None of the
 * dialogs can be cancelled, so the user must pick a button.
 */
package com.zenririx.android.zenririx.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenririx.android.zenririx.BaseActivity;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.R;
import com.zenririx.android.zenririx.ui.HtmlActivity;
import com.zenririx.android.zenririx.ui.menu.SettingsFragment;

import java.util.Date;

public class GooglePlayReviewManager {

    /**
     * These strings are what gets stored as the review result. The gate below only tests the
     * result for null, so any stored value ends prompting.
     */
    private static final String RESULT_LIKED_RATED = "likedRated";
    private static final String RESULT_LIKED_NOT_RATED = "likedNotRated";
    private static final String RESULT_NOT_LIKED_FEEDBACKED = "notLikedFeedbacked";
    private static final String RESULT_NOT_LIKED_NOT_FEEDBACKED = "notLikedNotFeedbacked";
    public static final String GOOGLE_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Returns true only when the dialog was shown. For example, with 12 opens, a first open 6 days
     * ago and a reminder 1 day ago, it returns false at the reminder check. Day counts are
     * truncated, so 4 days and 23 hours counts as 4 and still blocks.
     */
    public static boolean launchGooglePlayReviewIfNeeded(final BaseActivity activity) {
        /* If:
             - intro was finished,
             - user wasn't asked for review yet,
             - user opened app at least 10 times
             - at least 5 days passed from 1st app open
             - and if user wasn't reminded to review in the last 2 days

           Then: Show review dialog
         */

        if(!BaseApplication.getInstance().getSharedPrefsData().introWasFinished() ||
                BaseApplication.getInstance().getSharedPrefsData().getReviewResult() != null) {
            return false;
        }
        if(BaseApplication.getInstance().getSharedPrefsData().getAppOpensCount() < 10) {
            return false;
        }

        // getDayDifference dereferences its start date, so a null first-open date would throw
        // here.
        if(DateUtils.getDayDifference(BaseApplication.getInstance().getSharedPrefsData().getFirstOpen(),
                                      new Date()) < 5) {
            return false;
        }

        // A null reminder date means the user was never reminded, so this gate is skipped.
        if(BaseApplication.getInstance().getSharedPrefsData().getReviewRemindDate() != null
                && DateUtils.getDayDifference(BaseApplication.getInstance().getSharedPrefsData().getReviewRemindDate(),
                                              new Date()) < 2) {
            return false;
        }
        showMainDialog(activity);
        return true;
    }

    /**
     * autoDismiss closes this dialog before the follow-up appears. Neither button stores anything;
     * the answer is recorded only by the follow-up dialogs.
     */
    private static void showMainDialog(final BaseActivity activity) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.review_main_title)
                .positiveText(R.string.review_main_button_positive)
                .negativeText(R.string.review_main_button_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showLikeDialog(activity);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showDislikeDialog(activity);
                    }
                });
        builder.autoDismiss(true).cancelable(false).show();
    }

    /**
     * The positive button opens the store and then stores a result, which is safe because
     * openGooglePlay catches a missing store app itself. The negative button stores a result that
     * ends prompting. The neutral button stores the current date, so the gate waits at least two
     * days before asking again.
     */
    private static void showLikeDialog(final BaseActivity activity) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.review_like_title)
                .content(R.string.review_like_message)
                .positiveText(R.string.review_like_button_positive)
                .negativeText(R.string.review_like_button_negative)
                .neutralText(R.string.review_like_button_neutral)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        openGooglePlay(activity, "cz.npress.zenririx.zenririx");
                        BaseApplication.getInstance().getSharedPrefsData().setReviewResult(RESULT_LIKED_RATED);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        BaseApplication.getInstance().getSharedPrefsData().setReviewResult(RESULT_LIKED_NOT_RATED);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        BaseApplication.getInstance().getSharedPrefsData().setReviewRemindDate(new Date());
                    }
                });
        builder.autoDismiss(true).cancelable(false).show();
    }

    /**
     * The positive button opens a help email with a localized subject, and the negative button
     * does not. Both buttons store a result, so either choice ends prompting.
     */
    private static void showDislikeDialog(final BaseActivity activity) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.review_dislike_title)
                .content(R.string.review_dislike_message)
                .positiveText(R.string.review_dislike_button_positive)
                .negativeText(R.string.review_dislike_button_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SettingsFragment.sendHelpEmail(activity, activity.getString(R.string.review_dislike_email_subject), "info@news.example", null);
                        BaseApplication.getInstance().getSharedPrefsData().setReviewResult(RESULT_NOT_LIKED_FEEDBACKED);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        BaseApplication.getInstance().getSharedPrefsData().setReviewResult(RESULT_NOT_LIKED_NOT_FEEDBACKED);
                    }
                });
        builder.autoDismiss(true).cancelable(false).show();
    }

    /**
     * The market: scheme is handled by an installed store app. FLAG_ACTIVITY_NO_HISTORY keeps the
     * store screen out of the back stack once the user leaves it.
     */
    public static void openGooglePlay(BaseActivity activity, String packageId) {

        Uri uri = Uri.parse("market://details?id=" + packageId);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // In case Google Play is not installed on the device, open browser instead
            HtmlActivity.startActivityForUrl(activity,GOOGLE_PLAY_STORE_URL + packageId);
        }
    }
}

package com.zenririx.android.zenririx.utils;

import android.app.AlertDialog;
import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.MainActivity;
import com.zenririx.android.zenririx.data.SharedPrefsData;
import com.zenririx.android.zenririx.ui.HtmlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayReviewManagerTest {
    private static final long HOUR = 3600 * 1000L;

    private MainActivity activity;
    private SharedPrefsData prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull("intro not finished: no prompt at start", ShadowAlertDialog.getLatestAlertDialog());
        prefs = BaseApplication.getInstance().getSharedPrefsData();
        prefs.setIntroFinished(true);
        prefs.setAppOpensCount(10);
        prefs.setFirstOpen(ago(5 * 24 + 1));
    }

    private static Date ago(long hours) {
        return new Date(System.currentTimeMillis() - hours * HOUR);
    }

    private AlertDialog prompt(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        assertTrue(dialog.getButton(button).performClick());
        assertFalse(dialog.isShowing()); // autoDismiss
    }

    @Test
    public void eligibilityRules() {
        prefs.setAppOpensCount(9);
        assertFalse(GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity));
        prefs.setAppOpensCount(10);
        prefs.setFirstOpen(ago(5 * 24 - 1));
        assertFalse(GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity));
        prefs.setFirstOpen(ago(30 * 24));
        prefs.setReviewRemindDate(ago(47));
        assertFalse(GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity));
        prefs.setReviewRemindDate(ago(49));
        assertTrue(GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity));
        prompt("Líbí se vám naše aplikace?");
        prefs.setIntroFinished(false);
        assertFalse(GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity));
        prefs.setIntroFinished(true);
        prefs.setReviewResult("likedNotRated");
        assertFalse(GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity));
    }

    @Test
    public void likedAndRatedOpensStore() {
        assertTrue(GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity));
        click(prompt("Líbí se vám naše aplikace?"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog like = prompt("Děkujeme!");
        assertEquals("Ohodnotíte nás v Google Play? Zabere to jen chvilku.", shadowOf(like).getMessage().toString());
        click(like, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=cz.npress.zenririx.zenririx", store.getDataString());
        assertEquals("likedRated", prefs.getReviewResult());
    }

    @Test
    public void likedAnswersRemindAndDecline() {
        GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity);
        click(prompt("Líbí se vám naše aplikace?"), AlertDialog.BUTTON_POSITIVE);
        click(prompt("Děkujeme!"), AlertDialog.BUTTON_NEUTRAL);
        assertNull(prefs.getReviewResult());
        assertNotNull(prefs.getReviewRemindDate());
        assertFalse(GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity));

        prefs.setReviewRemindDate(ago(49));
        assertTrue(GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity));
        click(prompt("Líbí se vám naše aplikace?"), AlertDialog.BUTTON_POSITIVE);
        click(prompt("Děkujeme!"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("likedNotRated", prefs.getReviewResult());
    }

    @Test
    public void dislikedAnswers() {
        GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity);
        click(prompt("Líbí se vám naše aplikace?"), AlertDialog.BUTTON_NEGATIVE);
        click(prompt("To nás mrzí"), AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("info@news.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Zpětná vazba k aplikaci", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("notLikedFeedbacked", prefs.getReviewResult());

        prefs.setReviewResult(null);
        GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(activity);
        click(prompt("Líbí se vám naše aplikace?"), AlertDialog.BUTTON_NEGATIVE);
        click(prompt("To nás mrzí"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("notLikedNotFeedbacked", prefs.getReviewResult());
    }

    @Test
    public void storeMissingOpensPageInApp() {
        shadowOf(activity.getApplication()).checkActivities(true);
        GooglePlayReviewManager.openGooglePlay(activity, "x.y");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=x.y", page.getStringExtra("EXTRA_URL"));
    }
}

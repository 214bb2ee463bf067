/*
 * Drives the in-app review prompt on a started MainActivity, steering eligibility through
 * SharedPrefsData: intro finished, app opens, first-open date, remind date and stored result.
 * setUp makes every condition pass, and eligibility then breaks them one by one. eachAnswerStored
 * walks each two-dialog path and checks the stored result and the started activity. The last test
 * covers the web fallback when no store app resolves.
 */
package com.zenririx.android.zenririx.utils;

import android.app.AlertDialog;
import android.content.Intent;

import com.zenririx.android.zenririx.*;
import com.zenririx.android.zenririx.data.SharedPrefsData;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayReviewManagerTest {
    private MainActivity a;
    private SharedPrefsData p;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before the intro is marked finished, launching MainActivity is expected to show no
        // dialog.
        assertNull("intro not finished", ShadowAlertDialog.getLatestAlertDialog());
        p = BaseApplication.getInstance().getSharedPrefsData();
        p.setIntroFinished(true);
        p.setAppOpensCount(10);
        // Ten opens and a first open 5 days and 1 hour ago sit just above the limits eligibility
        // probes with 9 opens and 5 days less 1 hour.
        p.setFirstOpen(ago(5 * 24 + 1));
    }

    private static Date ago(int hours) {
        // The long factor keeps the product from overflowing: 30 × 24 hours is about 2.6 billion
        // ms, which is past int range.
        return new Date(System.currentTimeMillis() - hours * 3600000L);
    }

    private boolean due() {
        return GooglePlayReviewManager.launchGooglePlayReviewIfNeeded(a);
    }

    private String click(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Every prompt is expected to be non-cancelable and to close on any button.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(button).performClick();
        assertFalse(d.isShowing());
        return shadowOf(d).getTitle().toString();
    }

    /** Answers the main prompt and the one it leads to; returns both titles. */
    private String answer(int first, int second) {
        assertTrue(due());
        return click(first) + " / " + click(second);
    }

    @Test
    public void eligibility() {
        p.setAppOpensCount(9);
        assertFalse(due());
        p.setAppOpensCount(10);
        p.setFirstOpen(ago(5 * 24 - 1));
        assertFalse(due());
        p.setFirstOpen(ago(30 * 24));
        // Remind dates 47 h ago block the prompt, and 49 h ago allow it.
        p.setReviewRemindDate(ago(47));
        assertFalse(due());
        p.setReviewRemindDate(ago(49));
        assertTrue(due());
        p.setIntroFinished(false);
        assertFalse(due());
        p.setIntroFinished(true);
        // A stored result blocks the prompt even when every other condition passes.
        p.setReviewResult("likedNotRated");
        assertFalse(due());
    }

    @Test
    public void eachAnswerStored() {
        assertEquals("Líbí se vám naše aplikace? / Děkujeme!", answer(BUTTON_POSITIVE, BUTTON_NEUTRAL));
        assertNull(p.getReviewResult());
        // The neutral answer stores no result but moves the remind date to now, so the next check
        // is blocked until it is set back.
        assertFalse("reminded just now", due());
        p.setReviewRemindDate(ago(49));
        answer(BUTTON_POSITIVE, BUTTON_NEGATIVE);
        assertEquals("likedNotRated", p.getReviewResult());
        // Cleared before each new answer, since any stored result blocks the prompt.
        p.setReviewResult(null);
        answer(BUTTON_POSITIVE, BUTTON_POSITIVE);
        assertEquals("likedRated", p.getReviewResult());
        assertEquals("market://details?id=cz.npress.zenririx.zenririx", shadowOf(a).getNextStartedActivity().getDataString());
        p.setReviewResult(null);
        assertEquals("Líbí se vám naše aplikace? / To nás mrzí", answer(BUTTON_NEGATIVE, BUTTON_POSITIVE));
        assertEquals("notLikedFeedbacked", p.getReviewResult());
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto: info@news.example Zpětná vazba k aplikaci", mail.getAction() + " " + mail.getDataString()
                + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        p.setReviewResult(null);
        answer(BUTTON_NEGATIVE, BUTTON_NEGATIVE);
        assertEquals("notLikedNotFeedbacked", p.getReviewResult());
    }

    @Test
    public void noStoreAppOpensPageInApp() {
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // market link therefore fails here, and HtmlActivity is expected to open the web store
        // page instead.
        shadowOf(a.getApplication()).checkActivities(true);
        GooglePlayReviewManager.openGooglePlay(a, "x.y");
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(".ui.HtmlActivity https://play.google.com/store/apps/details?id=x.y",
                page.getComponent().getShortClassName() + " " + page.getStringExtra("EXTRA_URL"));
    }
}

package com.zenririx.android.zenririx.views;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.zenririx.android.zenririx.MainActivity;
import com.zenririx.android.zenririx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionViewTest {

    private SubscriptionView view = new SubscriptionView(Robolectric.buildActivity(MainActivity.class).setup().get());

    private <T extends View> T v(int id) {
        return view.findViewById(id);
    }

    private int bg(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private int color(int res) {
        return view.getResources().getColor(res);
    }

    @Test
    public void standardCardLoadsThenShowsPriceAndClickableButton() {
        view.show(true);
        TextView button = v(R.id.subscription_button);
        assertEquals("Předplatné Standard", ((TextView) v(R.id.subscription_title)).getText().toString());
        assertEquals("Předplatit Standard", button.getText().toString());
        assertEquals("Předplatit Standard", button.getContentDescription());
        assertEquals("Audioverze článků", ((TextView) v(R.id.row_seven)).getText().toString());
        assertEquals(View.INVISIBLE, v(R.id.row_six).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.subscription_price_progress).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.subscription_price).getVisibility());
        // loading: disabled, and coloured as disabled (the mended slip)
        assertFalse(button.isEnabled());
        assertEquals(color(R.color.red_disabled), bg(button));

        final boolean[] clicked = {false};
        view.showPrice("199 Kč", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        assertEquals(View.GONE, v(R.id.subscription_price_progress).getVisibility());
        assertEquals("199 Kč", ((TextView) v(R.id.subscription_price)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.subscription_price_label).getVisibility());
        assertTrue(button.isEnabled());
        assertEquals(color(R.color.red), bg(button));
        assertTrue(button.performClick());
        assertTrue(clicked[0]);
    }

    @Test
    public void clubCardShowsAllRowsAndRestartsLoading() {
        view.show(true);
        view.showPrice("199 Kč", null);
        view.show(false);
        assertEquals("Předplatné Klub N", ((TextView) v(R.id.subscription_title)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.row_six).getVisibility());
        assertFalse(v(R.id.subscription_button).isEnabled());
        assertEquals(color(R.color.red_disabled), bg(v(R.id.subscription_button)));
        assertEquals(color(R.color.text_normal), ((TextView) v(R.id.row_one)).getCurrentTextColor());
    }

    @Test
    public void darkModeColours() {
        RuntimeEnvironment.setQualifiers("+night");
        view.show(false);
        assertEquals(color(R.color.text_normal_dark), ((TextView) v(R.id.subscription_title)).getCurrentTextColor());
        assertEquals(color(R.color.text_normal_dark), ((TextView) v(R.id.row_three)).getCurrentTextColor());
    }
}

/*
 * Robolectric tests of SubscriptionView's two cards. show(true) gives the Standard card and
 * show(false) the Klub N card. showPrice replaces the price spinner with a price and enables the
 * buy button, and showColors re-reads the text colours for the current day or night setting. At
 * each step the button() helper checks that the button's background colour follows its enabled
 * state.
 */
package com.zenririx.android.zenririx.views;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.zenririx.android.zenririx.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionViewTest {
    /**
     * Field initialisers run again for each test, since JUnit makes a new instance per test
     * method, so every test starts from a new activity and view. button is looked up only once, so
     * the tests rely on show() keeping that same button view.
     */
    private SubscriptionView view = new SubscriptionView(Robolectric.buildActivity(MainActivity.class).setup().get());
    private TextView button = view.findViewById(R.id.subscription_button);

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    /** Button state and colour: the colour must follow the enabled state. */
    private String button() {
        int bg = ((ColorDrawable) button.getBackground()).getColor();
        // Gives "enabled match": "false true" is a disabled button on red_disabled and "true true"
        // an enabled one on red. A background that is not a plain ColorDrawable fails the cast.
        return button.isEnabled() + " " + (bg == view.getResources().getColor(button.isEnabled() ? R.color.red : R.color.red_disabled));
    }

    private int color(int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void standardCardLoadsThenShowsPriceAndClickableButton() {
        view.show(true);
        // On the Standard card the button text doubles as its content description.
        assertEquals("Předplatné Standard|Předplatit Standard|Předplatit Standard|Audioverze článků", text(R.id.subscription_title) + "|"
                + button.getText() + "|" + button.getContentDescription() + "|" + text(R.id.row_seven));
        assertEquals(View.INVISIBLE, visibility(R.id.row_six));
        // Until showPrice is called, the spinner shows, the price is hidden and the button stays
        // disabled.
        assertEquals(View.VISIBLE, visibility(R.id.subscription_price_progress));
        assertEquals(View.INVISIBLE, visibility(R.id.subscription_price));
        assertEquals("false true", button());

        final boolean[] clicked = {false};
        // The listener given here is the one the button runs on click.
        view.showPrice("199 Kč", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        assertEquals(View.GONE, visibility(R.id.subscription_price_progress));
        assertEquals(View.VISIBLE, visibility(R.id.subscription_price_label));
        assertEquals("199 Kč", text(R.id.subscription_price));
        assertEquals("true true", button());
        // performClick answers true only when a listener is set, and the flag proves it was this
        // listener.
        assertTrue(button.performClick() && clicked[0]);
    }

    @Test
    public void clubCardLightAndDark() {
        view.show(true);
        view.showPrice("199 Kč", null);
        // Switching to the Klub N card after a price was shown makes row_six visible and disables
        // the button again, as the later button() check shows.
        view.show(false);
        assertEquals("Předplatné Klub N", text(R.id.subscription_title));
        assertEquals(View.VISIBLE, visibility(R.id.row_six));
        assertEquals("false true", button());
        assertEquals(view.getResources().getColor(R.color.text_normal), color(R.id.row_one));
        // Adds the night qualifier to the running configuration; showColors is then called to
        // apply the dark text colours.
        RuntimeEnvironment.setQualifiers("+night");
        view.showColors();
        assertEquals(view.getResources().getColor(R.color.text_normal_dark), color(R.id.row_one));
        assertEquals(view.getResources().getColor(R.color.text_normal_dark), color(R.id.subscription_title));
    }
}

/*
 * Inflates a subscription card and fills it with seven fixed benefit rows, plus a title and button
 * text chosen by plan type. show() resets the card to a loading state: the price spinner is
 * visible, the price is hidden and the button is disabled. showPrice() then swaps the spinner for
 * the price text, attaches the click listener and enables the button. Every path that changes the
 * button's enabled state ends in evaluateButtonColor, so the button's tint follows that state.
 */
package com.zenririx.android.zenririx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenririx.android.zenririx.R;
import com.zenririx.android.zenririx.data.ColoringUtils;
import com.zenririx.android.zenririx.utils.TalkBackUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

public class SubscriptionView extends LinearLayout {

    private View mSubHolder;
    private TextView mTitle;

    private SubscriptionInfoRowView mRowOne;
    private SubscriptionInfoRowView mRowTwo;
    private SubscriptionInfoRowView mRowThree;
    private SubscriptionInfoRowView mRowFour;
    private SubscriptionInfoRowView mRowFive;
    private SubscriptionInfoRowView mRowSix;
    private SubscriptionInfoRowView mRowSeven;

    private TextView mPrice;
    private TextView mPriceLabel;
    private TextView mButton;
    private ProgressWheel mPriceProgress;


    public SubscriptionView(Context context) {
        super(context);

        initialize(context, null);
    }

    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);
    }

    public SubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context, attrs);
    }

    public SubscriptionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(context, attrs);
    }

    /**
     * Every constructor routes here. The layout is inflated with this view as its root, so the
     * lookups below find its children. The fields must be set before show, showPrice or showColors
     * use them.
     */
    private void initialize(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.view_subscription, this);

        mSubHolder = findViewById(R.id.sub_holder);
        mTitle = findViewById(R.id.subscription_title);
        mPrice = findViewById(R.id.subscription_price);
        mPriceLabel = findViewById(R.id.subscription_price_label);
        mButton = findViewById(R.id.subscription_button);

        mRowOne = findViewById(R.id.row_one);
        mRowTwo = findViewById(R.id.row_two);
        mRowThree = findViewById(R.id.row_three);
        mRowFour = findViewById(R.id.row_four);
        mRowFive = findViewById(R.id.row_five);
        mRowSix = findViewById(R.id.row_six);
        mRowSeven = findViewById(R.id.row_seven);

        mPriceProgress = findViewById(R.id.subscription_price_progress);
    }

    public void show(boolean isStandard) {
        showColors();

        // Visibility is reset on each call, so a view reused after an earlier call starts from a
        // known state.
        mRowOne.setVisibility(VISIBLE);
        mRowTwo.setVisibility(VISIBLE);
        mRowThree.setVisibility(VISIBLE);
        mRowFour.setVisibility(VISIBLE);
        mRowFive.setVisibility(VISIBLE);
        mRowSix.setVisibility(VISIBLE);
        mRowSeven.setVisibility(VISIBLE);

        mRowOne.show("Kompletní obsah Denníku N");
        mRowTwo.show("Mobilní aplikace Denníku N");
        mRowThree.show("Odemykání článků pro přátele");
        mRowFour.show("Možnost čtení bez reklam");
        mRowFive.show("Digitální verze novin na webu");
        mRowSix.show("Členství ve FB skupině Klubu N");
        mRowSeven.show("Audioverze článků");

        if (isStandard) {
            // INVISIBLE rather than GONE keeps row six's space in the layout, so the card keeps
            // the same height for both plan types.
            mRowSix.setVisibility(INVISIBLE);

            mTitle.setText(R.string.subscription_standard_title);

            mButton.setText(R.string.subscription_standard_button);
        } else {
            mRowSix.setVisibility(VISIBLE);

            mTitle.setText(R.string.subscription_club_title);

            mButton.setText(R.string.subscription_club_button);
        }

        // The accessibility label is read from the button text set just above, so this call must
        // follow the branch.
        TalkBackUtils.setViewAsButton(mButton, mButton.getText().toString());

        // Loading state: the spinner stays until showPrice is called, and until then the disabled
        // button ignores taps.
        mPriceProgress.setVisibility(VISIBLE);
        mPrice.setVisibility(INVISIBLE);
        mPriceLabel.setVisibility(INVISIBLE);
        mButton.setEnabled(false);
        evaluateButtonColor();
    }

    public void showPrice(String price, OnClickListener listener) {
        // GONE drops the spinner from the layout entirely, so the price text and label take its
        // place.
        mPriceProgress.setVisibility(GONE);
        mPrice.setVisibility(VISIBLE);
        mPriceLabel.setVisibility(VISIBLE);
        mButton.setOnClickListener(listener);

        mPrice.setText(price);
        // The button is enabled before its tint is evaluated, so the enabled red tint is chosen.
        mButton.setEnabled(true);
        evaluateButtonColor();
    }

    public void showColors() {
        ColoringUtils.tintTextNormal(mTitle);
        ColoringUtils.tintTextNormal(mPrice);
        ColoringUtils.tintTextNormal(mPriceLabel);
        ColoringUtils.tintBorderBckg(mSubHolder);
        mSubHolder.setEnabled(false);

        mRowOne.showColors();
        mRowTwo.showColors();
        mRowThree.showColors();
        mRowFour.showColors();
        mRowFive.showColors();
        mRowSix.showColors();
        mRowSeven.showColors();

        ColoringUtils.tintProgress(mPriceProgress);
        // The tint matches whatever the enabled state is right now. show() calls this again after
        // disabling the button.
        evaluateButtonColor();
    }

    // private -----------------------------------------------------------------------------------------------------------

    private void evaluateButtonColor() {
        // The tint is picked from the button's current enabled state, so this must run after any
        // setEnabled change.
        if (mButton.isEnabled()) ColoringUtils.tintRedButton(mButton);
        else ColoringUtils.tintRedButtonDisabled(mButton);
    }
}

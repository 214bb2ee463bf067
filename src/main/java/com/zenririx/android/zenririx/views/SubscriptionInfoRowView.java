/*
 * A text view whose text is set by show and whose normal text tint comes from ColoringUtils in
 * showColors; the two constructors cover creation in code and inflation from XML.
 */
package com.zenririx.android.zenririx.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenririx.android.zenririx.data.ColoringUtils;

/**
 * One benefit line of the subscription card.
 */
public class SubscriptionInfoRowView extends AppCompatTextView {

    public SubscriptionInfoRowView(Context context) {
        super(context);
    }

    public SubscriptionInfoRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(String text) {
        setText(text);
    }

    public void showColors() {
        ColoringUtils.tintTextNormal(this);
    }
}

/*
 * Gives a view a spoken label and makes accessibility services treat it as a button by reporting
 * the Button class name in its node info.
 */
package com.zenririx.android.zenririx.utils;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

public class TalkBackUtils {

    /**
     * Makes TalkBack read the view as a button with the given label.
     */
    public static void setViewAsButton(View view, String label) {
        view.setContentDescription(label);
        // Replaces any delegate the view already had.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                // The default node info is filled first; only the class name is overridden after.
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
    }
}

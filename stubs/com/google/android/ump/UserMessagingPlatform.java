// Stand-in for Google's User Messaging Platform (com.google.android.ump.UserMessagingPlatform),
// which is not served here. No consent form ever runs in this app, so no consent is ever given and
// canRequestAds() answers false.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public boolean canRequestAds() {
                return false;
            }
        };
    }
}

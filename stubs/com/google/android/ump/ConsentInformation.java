// Stand-in for Google's User Messaging Platform (com.google.android.ump.ConsentInformation), which
// is not served here. Only canRequestAds(), the one member the app calls.
package com.google.android.ump;

public interface ConsentInformation {
    boolean canRequestAds();
}

// Stand-in for the Google sign-in client (Google Play services sign-in), which cannot run here.
// Only the member the app calls: signOut(), which logs and counts the call.
package com.zenririx.android.zenririx.data;

import android.content.Context;
import android.util.Log;

public class GoogleLoginManager {

    private int mSignOutCount;

    public GoogleLoginManager(Context context) {
    }

    public void signOut() {
        mSignOutCount++;
        Log.i("GoogleLoginManager", "signOut");
    }

    public int getSignOutCount() {
        return mSignOutCount;
    }
}

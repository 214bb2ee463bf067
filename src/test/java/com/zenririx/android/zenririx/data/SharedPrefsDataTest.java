package com.zenririx.android.zenririx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zenririx.android.zenririx.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsDataTest {

    private final BaseApplication app = BaseApplication.getInstance();
    private final SharedPrefsData prefs = app.getSharedPrefsData();

    @Test
    public void timestampsAreNullUntilSet() {
        DennikUser user = new DennikUser();
        user.id = "5";
        assertNull(prefs.getSetupFullLoadTimestamp(app));
        assertNull(prefs.getSetupPartialLoadTimestamp(app));
        assertNull(prefs.getLastAudioAndroidAutoPostsLoadTimestamp(app));
        assertNull(prefs.getFirstOpen());
        assertNull(prefs.getReviewRemindDate());
        assertNull(user.getLastFollowsLoadTimestamp(app));
        assertNull(user.getLastBookmarksLoadTimestamp(app));
        assertNull(user.getLastBookmarksRefreshTimestamp(app));

        prefs.setSetupFullLoadTimestamp(0L, app);
        user.setLastBookmarksRefreshTimestamp(42L, app);
        assertEquals(Long.valueOf(0L), prefs.getSetupFullLoadTimestamp(app));
        assertEquals(Long.valueOf(42L), user.getLastBookmarksRefreshTimestamp(app));
    }

    @Test
    public void phoneDeviceIdIsKeptPerInstall() {
        String id = app.getPhoneDeviceId();
        assertNotNull(id);
        assertEquals(id, app.getPhoneDeviceId());
        assertEquals(id, new SharedPrefsData(app).getPhoneDeviceId());

        // a new install starts with empty preferences
        SharedPrefsData.getPrefs(app).edit().clear().commit();
        assertNotEquals(id, app.getPhoneDeviceId());
    }

    @Test
    public void beamSessionIdIsOnePerProcess() {
        assertNotNull(app.getBeamSessionId());
        assertEquals(app.getBeamSessionId(), BaseApplication.getInstance().getBeamSessionId());
    }

    @Test
    public void noTokenHeadersWithoutUser() {
        assertNull(app.getDeviceTokenHeaderValue());
        assertNull(app.getAuthTokenHeaderValue());
    }
}

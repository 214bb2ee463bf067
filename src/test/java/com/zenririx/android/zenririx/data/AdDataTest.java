/*
 * Checks that a freshly built AdData with no consent gathered refuses ad requests, reports ads
 * disabled, and has no first ad table and no placements.
 */
package com.zenririx.android.zenririx.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AdDataTest {

    @Test
    public void noAdsWithoutConsentAndNoPlacements() {
        AdData adData = new AdData(RuntimeEnvironment.getApplication());
        // the UMP stand-in: no consent form ever ran
        assertFalse(adData.canRequestAds());
        assertFalse(adData.isAdEnabled());
        assertNull(adData.getAdTableOne());
        assertTrue(adData.getAdPlacements().isEmpty());
    }
}

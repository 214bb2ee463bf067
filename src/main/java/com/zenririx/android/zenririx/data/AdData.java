/*
 * Answers whether the app may request ads under the Google User Messaging Platform consent state,
 * and looks up the ad for each of three feed slots. Each slot getter pairs its own lookup name
 * with one PlacementType. getAdPlacements gathers the slots whose lookup returns an Ad, in slot
 * order.
 */
package com.zenririx.android.zenririx.data;

import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class AdData {

    /**
     * Names the feed slot an Ad fills; each getAdTable method pairs one value with its own lookup
     * name.
     */
    public enum PlacementType {
        AD1, AD2, AD3
    }

    public static class Ad {
        public String adId;
        public PlacementType placementType;

        public Ad(String adId, PlacementType placementType) {
            this.adId = adId;
            this.placementType = placementType;
        }
    }

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private Context context;

    public AdData(Context context) {
        this.context = context;
    }

    public boolean isAdEnabled() {
        return false;
    }

    /**
     * Delegates to the UMP consent information for the stored context, so the answer depends on
     * whatever consent state the SDK holds at call time.
     */
    public boolean canRequestAds() {
        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);

        return consentInformation.canRequestAds();
    }

    public Ad getAdTableOne() {
        return getAd("AdFeedPlacement1", PlacementType.AD1);
    }

    public Ad getAdTableTwo() {
        return getAd("AdFeedPlacement2", PlacementType.AD2);
    }

    public Ad getAdTableThree() {
        return getAd("AdFeedPlacement3", PlacementType.AD3);
    }

    /**
     * Slots are checked in order one, two, three and any null lookup is skipped, so the list holds
     * zero to three entries. Each getter runs twice per slot, once for the check and once for the
     * add.
     */
    public List<Ad> getAdPlacements() {
        List<Ad> ads = new ArrayList<>();

        if(getAdTableOne() != null) {
            ads.add(getAdTableOne());
        }

        if(getAdTableTwo() != null) {
            ads.add(getAdTableTwo());
        }

        if(getAdTableThree() != null) {
            ads.add(getAdTableThree());
        }

        return ads;
    }

    private Ad getAd(String table, PlacementType placementType) {
        return null;
    }
}

package com.zenririx.android.zenririx.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenririx.android.zenririx.services.auth.SubscriptionsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's subscriptions as AuthServiceCaller.loadSubscriptions returns them, kept as
 * JSON in the app's preferences. Nothing stored means no active subscription.
 */
public class SubscriptionsData {

    private static final String KEY_SUBSCRIPTIONS = "subscriptions";

    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();

    public SubscriptionsData(Context context) {
        mPrefs = SharedPrefsData.getPrefs(context);
    }

    /**
     * Null when none are stored.
     */
    public SubscriptionsResponse getSubscriptions() {
        String json = mPrefs.getString(KEY_SUBSCRIPTIONS, null);
        return json == null ? null : mGson.fromJson(json, SubscriptionsResponse.class);
    }

    /**
     * Null removes the stored subscriptions.
     */
    public void setSubscriptions(SubscriptionsResponse subscriptions) {
        if (subscriptions == null) {
            mPrefs.edit().remove(KEY_SUBSCRIPTIONS).apply();
        } else {
            mPrefs.edit().putString(KEY_SUBSCRIPTIONS, mGson.toJson(subscriptions)).apply();
        }
    }

    private List<String> getActiveIds() {
        SubscriptionsResponse response = getSubscriptions();
        if (response == null || response.subscriptions == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (SubscriptionsResponse.Subscription subscription : response.subscriptions) {
            if (subscription != null && subscription.active && subscription.id != null) {
                ids.add(subscription.id);
            }
        }
        return ids;
    }

    public boolean hasSomeActiveSubscription() {
        List<String> ids = getActiveIds();
        return ids != null && !ids.isEmpty();
    }

    /**
     * Ids of the active subscriptions joined by commas; null when none are stored, empty when
     * none of the stored ones is active.
     */
    public String getCommaSeparatedListOfIds() {
        List<String> ids = getActiveIds();
        return ids == null ? null : TextUtils.join(",", ids);
    }
}

package com.zenririx.android.zenririx.services.auth;

import java.util.List;

/**
 * Gson type of the subscriptions list: {"subscriptions": [{"id": "..", "active": true}]}.
 */
public class SubscriptionsResponse {

    public List<Subscription> subscriptions;

    public static class Subscription {
        public String id;
        public boolean active;
    }
}

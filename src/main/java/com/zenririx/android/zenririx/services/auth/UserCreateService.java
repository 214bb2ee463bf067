package com.zenririx.android.zenririx.services.auth;

/**
 * Holds the Gson type of one AuthServiceCaller call; nothing in the app starts this flow.
 */
public class UserCreateService {

    public static class UserCreateResponse {
        public String status;
    }
}

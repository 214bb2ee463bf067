package com.zenririx.android.zenririx.services.auth;

/**
 * Holds the Gson type of one AuthServiceCaller call; nothing in the app starts this flow.
 */
public class GetDeviceTokenService {

    public static class DeviceTokenResponse {
        public String device_token;
    }
}

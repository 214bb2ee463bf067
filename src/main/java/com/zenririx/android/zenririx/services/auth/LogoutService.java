package com.zenririx.android.zenririx.services.auth;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.AuthServiceCaller;

/**
 * Tells the server that the user logged out, with the token the user had. Nothing is posted: the
 * user is already gone locally, whatever the server answers.
 */
public class LogoutService extends IntentService {

    private static final String PARAM_AUTHORIZATION = "PARAM_AUTHORIZATION";

    public LogoutService() {
        super("LogoutService");
    }

    public static void logout(Context context, String authorizationHeader) {
        try {
            Intent intent = new Intent(context, LogoutService.class);
            intent.putExtra(PARAM_AUTHORIZATION, authorizationHeader);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String authorization = intent.getStringExtra(PARAM_AUTHORIZATION);
        try {
            BaseApplication.getInstance().getRestAdapters().getAuthRestAdapter().create(AuthServiceCaller.class)
                    .logout(authorization, "").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class LogoutResponse {
        public String status;
    }
}

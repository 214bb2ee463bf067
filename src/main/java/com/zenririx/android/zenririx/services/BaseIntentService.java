package com.zenririx.android.zenririx.services;

import android.app.IntentService;
import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.utils.NetworkingUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.realm.Realm;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Base of the loading services: opens the Realm, reads the intent in initParams, runs handleLoad,
 * and posts an error response when anything throws. finalizeLoad always runs last.
 */
public abstract class BaseIntentService<T extends BaseResponse> extends IntentService {

    /**
     * Server clock in milliseconds, sent with responses whose data a later request asks a delta
     * of (bookmarks).
     */
    public static final String HEADER_TIMESTAMP = "X-Timestamp";

    private final Class<T> mResponseClass;
    private Realm mRealm;

    public BaseIntentService(String name, Class<T> responseClass) {
        super(name);
        mResponseClass = responseClass;
    }

    public abstract void initParams(Intent intent);

    public abstract void handleLoad() throws Exception;

    public abstract T getResponseObject(Exception e);

    public abstract void modifyResponseObject(T response);

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            mRealm = Realm.getDefaultInstance();
            initParams(intent);
            handleLoad();
        } catch (Exception e) {
            e.printStackTrace();
            postErrorResponse(e);
        } finally {
            finalizeLoad();
        }
    }

    public Realm getRealm() {
        return mRealm;
    }

    private T postErrorResponse(Exception e) {
        T response = getResponseObject(e);
        modifyResponseObject(response);
        BaseApplication.postOnMain(response);
        return response;
    }

    /**
     * The body of a successful response is a Gson JsonObject. It is read again as org.json.
     */
    public static JSONObject getJSONObjectResponse(Response<?> response) throws JSONException {
        return new JSONObject(response.body().toString());
    }

    /**
     * Posts the error response for a failed request and returns the server's error. A 401 logs
     * the user out when the response type allows it.
     */
    public NetworkingUtils.ServerErrorResponse handleServerError(Response<?> response) throws IOException {
        NetworkingUtils.ServerErrorResponse error = getServerErrorObject(response);
        T errorResponse = postErrorResponse(new Exception(error.getMessage()));
        if (response.code() == 401 && errorResponse.canLogoutUser()) {
            BaseApplication.getInstance().getAppData().logout();
        }
        return error;
    }

    /**
     * Reads the error body. A body that is not the error JSON gives an empty error; the code is
     * the HTTP status when the body has none.
     */
    public static NetworkingUtils.ServerErrorResponse getServerErrorObject(Response<?> response) throws IOException {
        NetworkingUtils.ServerErrorResponse error = null;
        if (response.errorBody() != null) {
            try {
                error = new Gson().fromJson(response.errorBody().string(), NetworkingUtils.ServerErrorResponse.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        if (error == null) {
            error = new NetworkingUtils.ServerErrorResponse();
        }
        if (error.code == null) {
            error.code = response.code();
        }
        if (error.message == null) {
            error.message = response.code() + " " + response.message();
        }
        return error;
    }

    /**
     * Null when the response has no timestamp header.
     */
    public static Long getTimestampHeader(Response<?> response) {
        String timestamp = response.headers().get(HEADER_TIMESTAMP);
        return timestamp == null ? null : Long.valueOf(timestamp);
    }

    /**
     * Cancels a transaction a failure left open and closes the Realm.
     */
    public void finalizeLoad() {
        if (mRealm != null) {
            if (mRealm.isInTransaction()) {
                mRealm.cancelTransaction();
            }
            mRealm.close();
            mRealm = null;
        }
    }
}

/*
 * Runs as an intent service that refreshes the home listing. It first stores sticky data from a
 * second REST adapter, then loads the home posts and rewrites their order. It extends
 * BaseIntentService, which supplies the Realm, JSON parsing, server-error handling and the error
 * response built by getResponseObject. handleLoad posts an OK response to the main thread only
 * after a successful load. A failed sticky load is logged and swallowed, so it never blocks the
 * home load.
 */
package com.zenririx.android.zenririx.services;

import android.content.Context;
import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.MpmCaller;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.Meta;
import com.zenririx.android.zenririx.data.realm.Post;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class HomeService extends BaseIntentService<HomeService.HomeServiceResponse> {

    private static final String JSON_POSTS = "posts";
	private static final String JSON_META = "meta";
	private static final String JSON_URL = "url";

	private static final String MPM_STICKY_LIVES = "lives";
	private static final String MPM_STICKY_META = "meta";
	private static final String MPM_STICKY_META_EXCERPT = "excerpt";

    public HomeService() {
        super("HomeService", HomeServiceResponse.class);
    }

    @Override
    public void initParams(Intent intent) {}

    @Override
    public void handleLoad() throws JSONException, IOException {
        // This runs first and closes or cancels its own transaction, so handleLoad can begin
        // another.
        loadMpmStickyData();

        PostServiceCaller caller = BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);
        Response<JsonObject> resp = caller.getHome(BaseApplication.getInstance().getDeviceTokenHeaderValue(), "dn-3-cz").execute();
        if(resp.isSuccessful()) {
            JSONObject response = getJSONObjectResponse(resp);
            getRealm().beginTransaction();
            // homeOrder is cleared on every post getHomePosts returns, and the loop then assigns
            // array indexes; the third post gets 2, and a post missing from the new response stays
            // null.
            Post.getHomePosts(getRealm()).setValue("homeOrder", null);
            JSONArray postsArray = response.getJSONArray(JSON_POSTS);
            for(int i = 0; i < postsArray.length(); i++) {
                JSONObject postJson = postsArray.getJSONObject(i);
                Post.parseJsonResponseAndSaveToRealm(postJson, getRealm()).homeOrder = i;
            }
			JSONObject meta = response.getJSONObject(JSON_META);
			// The listing URL is optional; when present, it is stored in shared prefs for
			// tracking.
			if(meta.has(JSON_URL)) {
				String listingUrl = meta.getString(JSON_URL);
				BaseApplication.getInstance().getSharedPrefsData().getTrackerListingUrls().setHomeListingUrl(listingUrl);
			}
			// The cleared and new orders are committed in one transaction, so readers never see a
			// half-rebuilt listing.
			getRealm().commitTransaction();
            HomeServiceResponse res = new HomeServiceResponse();
            res.setStatusOk();
            BaseApplication.postOnMain(res);
        } else {
            // A non-success HTTP status is passed to the base class, and no OK response is posted.
            handleServerError(resp);
        }
    }

	@Override
	public void modifyResponseObject(HomeServiceResponse response) {

	}

	@Override
    public HomeServiceResponse getResponseObject(Exception e){
        // This builds the error response; modifyResponseObject adds nothing for this service.
        return new HomeServiceResponse(e);
    }

    public class HomeServiceResponse extends BaseResponse {
        public HomeServiceResponse(Exception e) {
            super(e);
        }
        public HomeServiceResponse() {}
    }

	private void loadMpmStickyData() {
		try {
			MpmCaller caller = BaseApplication.getInstance().getRestAdapters().getMpmRestAdapter().create(MpmCaller.class);
			Response<JsonObject> resp = caller.getSticky().execute();
			if(resp.isSuccessful()) {
				JSONObject response = getJSONObjectResponse(resp);
				// lives and the excerpt stay null when their keys are missing, and both are saved
				// under the key "HOME_MPM_STICKY".
				getRealm().beginTransaction();
				JSONArray lives = null;
				String stickyExcerpt = null;
				if(response.has(MPM_STICKY_LIVES))
					lives = response.getJSONArray(MPM_STICKY_LIVES);
				if(response.has(MPM_STICKY_META)) {
					JSONObject meta = response.getJSONObject(MPM_STICKY_META);
					if(meta.has(MPM_STICKY_META_EXCERPT)) stickyExcerpt = meta.getString(MPM_STICKY_META_EXCERPT);
				}
				Meta.saveToRealm(getRealm(), "HOME_MPM_STICKY", stickyExcerpt, lives);
				getRealm().commitTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		// If parsing threw after beginTransaction, this discards the partial write so handleLoad
		// can start its own transaction.
		if(getRealm().isInTransaction()) getRealm().cancelTransaction();
	}


	/**
	 * Starts the service with no extras, since initParams reads none; a failure to start is only
	 * printed.
	 */
	public static void load(Context c) {
		try {
			Intent homeListingService = new Intent(c, HomeService.class);
			c.startService(homeListingService);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}

/*
 * Fetches a single post and saves it in Realm. load starts the service with the post id, and
 * handleLoad calls the post endpoint and passes a successful response to handlePostResponse. It
 * then posts a PostResponse tagged with the id. After either outcome it also posts a POST_LOADED
 * audio playback callback for the same id.
 */
package com.zenririx.android.zenririx.services.posts;

import android.content.Context;
import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.services.BaseResponse;
import com.zenririx.android.zenririx.ui.audio.AudioPlayerService;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PostService extends BaseIntentService<PostService.PostResponse> {
    private static final String PARAM_POST_ID = "PARAM_POST_ID";
    private static final String JSON_POSTS = "posts";

    /**
     * Set from each intent and read by handleLoad, modifyResponseObject and the audio callback.
     */
    private String mPostId;

    public PostService() {
        super("PostService", PostResponse.class);
    }

    @Override
    public void initParams(Intent intent) {
        mPostId = intent.getStringExtra(PARAM_POST_ID);
    }

    @Override
    public void handleLoad() throws JSONException, IOException {
        PostServiceCaller caller =
                BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);
        Call<JsonObject> call = caller.getPost(BaseApplication.getInstance().getDeviceTokenHeaderValue(), mPostId, "dn-3-cz");
        Response<JsonObject> response = call.execute();

        if (response.isSuccessful()) {
            handlePostResponse(response, getRealm());

            PostResponse baseEvent = new PostResponse();
            modifyResponseObject(baseEvent);
            baseEvent.setStatusOk();
            BaseApplication.postOnMain(baseEvent);
        } else {
            handleServerError(response);
        }

        // Sent after both the success branch and the server-error branch; an exception thrown
        // earlier skips it.
        BaseApplication.postOnMain(new AudioPlayerService.AudioPlaybackCallback(AudioPlayerService.AudioPlaybackCallback.Type.POST_LOADED, mPostId));
    }

    @Override
    public PostResponse getResponseObject(Exception e) {
        PostResponse response = new PostResponse(e);
        modifyResponseObject(response);
        return response;
    }

    @Override
    public void modifyResponseObject(PostResponse response) {
        response.postId = mPostId;
    }

    /**
     * Static, so it can take any Realm the caller supplies. It saves every object in the posts
     * array inside one transaction that it opens and commits itself, so the caller must not
     * already hold a transaction on that Realm, because Realm rejects nested transactions. An
     * empty posts array commits an empty transaction.
     */
    public static void handlePostResponse(Response response, Realm realm) throws JSONException {
        JSONObject resultObj = getJSONObjectResponse(response);

        realm.beginTransaction();

        JSONArray jsonArray = resultObj.getJSONArray(JSON_POSTS);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            Post.parseJsonResponseAndSaveToRealm(jsonObj, realm);
        }

        realm.commitTransaction();
    }

    /**
     * Start errors are printed and swallowed.
     */
    public static void load(Context context, String postId) {
        try {
            Intent i = new Intent(context, PostService.class);
            i.putExtra(PARAM_POST_ID, postId);
            context.startService(i);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * postId is filled in by modifyResponseObject for both success and error events.
     */
    public class PostResponse extends BaseResponse {
        public String postId;

        public PostResponse(Exception exception) {
            super(exception);
        }

        public PostResponse() {}
    }
}

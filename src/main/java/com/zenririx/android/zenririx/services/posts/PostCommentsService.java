/*
 * Fetches comment info for one post and stores it on the cached Post. load starts the service with
 * the post id as an intent extra, and initParams reads it back into mPostId. handleLoad calls the
 * comments endpoint, updates the post's comment count and open flag inside one Realm transaction,
 * then posts a PostCommentsResponse on the main thread. Success and error events both get the post
 * id through modifyResponseObject.
 */
package com.zenririx.android.zenririx.services.posts;

import android.content.Context;
import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.CommentsServiceCaller;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.services.BaseResponse;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class PostCommentsService extends BaseIntentService <PostCommentsService.PostCommentsResponse> {
    private static final String PARAM_POST_ID = "PARAM_POST_ID";

    /**
     * Post id from the current intent, read by handleLoad and by modifyResponseObject to tag every
     * response.
     */
    private String mPostId;

    public PostCommentsService() {
        super("PostCommentsService", PostCommentsResponse.class);
    }

    @Override
    public void initParams(Intent intent) {
        mPostId = intent.getStringExtra(PARAM_POST_ID);
    }

    @Override
    public void handleLoad() throws JSONException, IOException {
        CommentsServiceCaller caller =
                BaseApplication.getInstance().getRestAdapters().getCommentsRestAdapter().create(CommentsServiceCaller.class);
        Response<JsonObject> response = caller.getCommentsInfoForPost(mPostId).execute();

        if (response.isSuccessful()) {
            JSONObject resultObj = getJSONObjectResponse(response);

            // The lookup and both writes happen in one transaction, so the count and the open flag
            // are committed together.
            getRealm().beginTransaction();
            Post post = Post.find(getRealm(), mPostId);
            // Each field is written only when it is present and non-null, so a response with only
            // count leaves the stored open flag as it was.
            if (resultObj.has("count") && !resultObj.isNull("count")) {
                post.setCommentsCount(resultObj.getInt("count"));
            }
            if (resultObj.has("open") && !resultObj.isNull("open")) {
                post.setCommentsOpen(resultObj.getBoolean("open"));
            }
            getRealm().commitTransaction();

            PostCommentsResponse baseEvent = new PostCommentsResponse();
            // The event is tagged with the post id before it is marked OK, so receivers can tell
            // which post changed.
            modifyResponseObject(baseEvent);
            baseEvent.setStatusOk();
            BaseApplication.postOnMain(baseEvent);
        } else {
            handleServerError(response);
        }
    }

    @Override
    public PostCommentsResponse getResponseObject(Exception e) {
        PostCommentsResponse response = new PostCommentsResponse(e);
        modifyResponseObject(response);
        return response;
    }

    @Override
    public void modifyResponseObject(PostCommentsResponse response) {
        response.postId = mPostId;
    }

    /**
     * A failure to start the service is only printed, so the caller gets no error and no response
     * event.
     */
    public static void load(Context context, String postId) {
        try {
            Intent i = new Intent(context, PostCommentsService.class);
            i.putExtra(PARAM_POST_ID, postId);
            context.startService(i);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static class PostCommentsResponse extends BaseResponse {
        public String postId;

        public PostCommentsResponse(Exception exception) {
            super(exception);
        }

        public PostCommentsResponse() {
        }
    }
}

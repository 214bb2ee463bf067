/*
 * Loads the audio podcast listing from the server, one page per run, into Realm and posts the
 * result to the main thread. initParams chooses the page: the first one when no next-page extra is
 * set, otherwise the page after the last stored podcast. handleLoad saves the posts with a running
 * audioPodcastsOrder, then stores the load time and listing URL. modifyResponseObject marks both
 * success and error responses with whether a next page was asked for.
 */
package com.zenririx.android.zenririx.services.posts;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.google.gson.JsonObject;

import io.realm.RealmResults;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AudioPodcastsService extends BaseIntentService<AudioPodcastsService.AudioPodcastsResponse> {

   public class AudioPodcastsResponse extends PostsService.PostsResponse {
      public AudioPodcastsResponse(Exception exception) {
         super(exception);
      }

      public AudioPodcastsResponse() {
      }
   }

   private static final String PARAM_LOAD_NEXT_PAGE = "PARAM_LOAD_NEXT_PAGE";

   /**
    * Request cursor; null means the first page. Set by initParams, read by handleLoad and
    * modifyResponseObject.
    */
   private String mLastPostId;

   public AudioPodcastsService() {
      super("AudioPodcastsService", AudioPodcastsResponse.class);
   }

   @Override
   public void initParams(Intent intent) {
      boolean loadNextPage = intent.getBooleanExtra(PARAM_LOAD_NEXT_PAGE, false);
      mLastPostId = null;

      if (loadNextPage) {
         RealmResults<Post> audioPodcasts = Post.getAudioPodcasts(getRealm());
         // A next page needs at least one stored podcast; its id tells the server where to
         // continue.
         mLastPostId = audioPodcasts.get(audioPodcasts.size() - 1).getId();
      }
   }

   @Override
   public void handleLoad() throws JSONException, IOException {
      Call<JsonObject> call = BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class).getAudioPodcasts(
         BaseApplication.getInstance().getDeviceTokenHeaderValue(),
         mLastPostId,
         "dn-3-cz"
      );
      Response<JsonObject> response = call.execute();
      JSONObject jsonObjectResponse;

      if (response.isSuccessful()) {
         jsonObjectResponse = getJSONObjectResponse(response);

         // Clearing the old order and saving the new posts share one transaction, committed after
         // all posts are written.
         getRealm().beginTransaction();

         RealmResults<Post> audioPodcasts = Post.getAudioPodcasts(getRealm());

         int audioPodcastsOrderStartIndex = 0;

         // A first page drops every stored podcast's order and numbers from 0; a next page appends
         // after the current count. Example: 20 stored and 10 received gives orders 20 to 29.
         if (TextUtils.isEmpty(mLastPostId)) {
            audioPodcasts.setValue("audioPodcastsOrder", null);
            audioPodcastsOrderStartIndex = 0;
         } else {
            audioPodcastsOrderStartIndex = audioPodcasts.size();
         }

         Post post;
         JSONArray posts = jsonObjectResponse.getJSONArray("posts");

         for (int i = 0; i < posts.length(); i++) {
            JSONObject postToProcess = posts.getJSONObject(i);
            post = Post.parseJsonResponseAndSaveToRealm(postToProcess, getRealm());
            post.setAudioPodcastsOrder(audioPodcastsOrderStartIndex + i);
         }

         boolean containsMorePosts = PostsService.containsMorePosts(jsonObjectResponse, posts);
         String listingUrl = PostsService.getUrl(jsonObjectResponse);

         getRealm().commitTransaction();

         // Stored only after a successful load and commit.
         BaseApplication.getInstance().getSharedPrefsData().setLastAudioAndroidAutoPodcastsLoadTimestamp(new Date().getTime(), this);
         if (!TextUtils.isEmpty(listingUrl)) {
            BaseApplication.getInstance().getSharedPrefsData().getTrackerListingUrls().setAudioPodcastsListingUrl(listingUrl);
         }

         AudioPodcastsResponse responseObject = new AudioPodcastsResponse();
         responseObject.containsMorePosts = containsMorePosts;
         modifyResponseObject(responseObject);
         responseObject.setStatusOk();
         BaseApplication.postOnMain(responseObject);
      } else {
         handleServerError(response);
      }
   }

   @Override
   public void modifyResponseObject(AudioPodcastsResponse responseObject) {
      responseObject.nextPageLoading = !TextUtils.isEmpty(mLastPostId);
   }

   @Override
   public AudioPodcastsResponse getResponseObject(Exception exception) {
      AudioPodcastsResponse responseObject = new AudioPodcastsResponse(exception);
      modifyResponseObject(responseObject);
      return responseObject;
   }

   /**
    * nextPage travels as an intent extra to initParams; a failure to start the service is printed
    * and nothing loads.
    */
   public static void loadAudioPodcasts(Context context, boolean nextPage) {
      try {
         Intent intent = new Intent(context, AudioPodcastsService.class);
         intent.putExtra(PARAM_LOAD_NEXT_PAGE, nextPage);
         context.startService(intent);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}

/*
 * Loads the audio post listing page by page into Realm and reports each page to the main thread.
 * initParams turns the next-page extra into a cursor, the id of the last stored audio post, or
 * null for the first page. handleLoad saves the received posts with a running audioPostsOrder
 * inside one transaction, then stores the load time and, when present, the listing URL. Success
 * and error responses both carry nextPageLoading from modifyResponseObject.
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

public class AudioPostsService extends BaseIntentService<AudioPostsService.AudioPostsResponse> {

   public class AudioPostsResponse extends PostsService.PostsResponse {
      public AudioPostsResponse(Exception exception) {
         super(exception);
      }

      public AudioPostsResponse() {
      }
   }

   private static final String PARAM_LOAD_NEXT_PAGE = "PARAM_LOAD_NEXT_PAGE";

   /**
    * Null for a first page, otherwise the id of the last stored audio post; read by handleLoad and
    * modifyResponseObject.
    */
   private String mLastPostId;

   public AudioPostsService() {
      super("AudioPodcastsService", AudioPostsResponse.class);
   }

   @Override
   public void initParams(Intent intent) {
      boolean loadNextPage = intent.getBooleanExtra(PARAM_LOAD_NEXT_PAGE, false);
      mLastPostId = null;

      if (loadNextPage) {
         RealmResults<Post> audioPosts = Post.getAudioPosts(getRealm());
         // Requesting a next page assumes at least one audio post is already stored.
         mLastPostId = audioPosts.get(audioPosts.size() - 1).getId();
      }
   }

   @Override
   public void handleLoad() throws JSONException, IOException {
      Call<JsonObject> call = BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class).getAudioPosts(
         BaseApplication.getInstance().getDeviceTokenHeaderValue(),
         mLastPostId,
         "dn-3-cz"
      );
      Response<JsonObject> response = call.execute();
      JSONObject jsonObjectResponse;

      if (response.isSuccessful()) {
         jsonObjectResponse = getJSONObjectResponse(response);

         // The order reset and every saved post are committed together.
         getRealm().beginTransaction();

         RealmResults<Post> audioPosts = Post.getAudioPosts(getRealm());

         int audioPostsOrderStartIndex = 0;

         // First page: all stored orders are cleared and numbering starts at 0. Next page:
         // numbering continues from the stored count, so 15 stored plus 5 new gives 15 to 19.
         if (TextUtils.isEmpty(mLastPostId)) {
            audioPosts.setValue("audioPostsOrder", null);
            audioPostsOrderStartIndex = 0;
         } else {
            audioPostsOrderStartIndex = audioPosts.size();
         }

         Post post;
         JSONArray posts = jsonObjectResponse.getJSONArray("posts");

         for (int i = 0; i < posts.length(); i++) {
            JSONObject postToProcess = posts.getJSONObject(i);
            post = Post.parseJsonResponseAndSaveToRealm(postToProcess, getRealm());
            post.setAudioPostsOrder(audioPostsOrderStartIndex + i);
         }

         boolean containsMorePosts = PostsService.containsMorePosts(jsonObjectResponse, posts);
         String listingUrl = PostsService.getUrl(jsonObjectResponse);

         getRealm().commitTransaction();

         // Written after commit, only on the success path.
         BaseApplication.getInstance().getSharedPrefsData().setLastAudioAndroidAutoPostsLoadTimestamp(new Date().getTime(), this);
         if (!TextUtils.isEmpty(listingUrl)) {
            BaseApplication.getInstance().getSharedPrefsData().getTrackerListingUrls().setAudioPostsListingUrl(listingUrl);
         }

         AudioPostsResponse responseObject = new AudioPostsResponse();
         responseObject.containsMorePosts = containsMorePosts;
         modifyResponseObject(responseObject);
         responseObject.setStatusOk();
         BaseApplication.postOnMain(responseObject);
      } else {
         handleServerError(response);
      }
   }

   @Override
   public void modifyResponseObject(AudioPostsResponse responseObject) {
      responseObject.nextPageLoading = !TextUtils.isEmpty(mLastPostId);
   }

   @Override
   public AudioPostsResponse getResponseObject(Exception exception) {
      AudioPostsResponse responseObject = new AudioPostsResponse(exception);
      modifyResponseObject(responseObject);
      return responseObject;
   }

   /**
    * Passes nextPage as an intent extra for initParams; start failures are printed.
    */
   public static void loadAudioPosts(Context context, boolean nextPage) {
      try {
         Intent intent = new Intent(context, AudioPostsService.class);
         intent.putExtra(PARAM_LOAD_NEXT_PAGE, nextPage);
         context.startService(intent);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}

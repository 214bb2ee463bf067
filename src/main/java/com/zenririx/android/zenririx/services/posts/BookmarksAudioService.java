/*
 * Pages through read-later bookmarks after the last stored audio bookmark, fetching missing posts
 * until a batch includes audio, then tells the main thread whether more audio may follow.
 * handleLoad walks batches of 15; loadPosts fetches posts for bookmarks lacking one, and bookmarks
 * whose post still cannot be found join an app-wide ignore list. When no bookmarks remain, the app
 * flag that loadNextAudioBookmarks checks is cleared, so later calls start nothing.
 */
package com.zenririx.android.zenririx.services.posts;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.ui.audio.AudioSessionManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BookmarksAudioService extends BaseIntentService<BookmarksAudioService.BookmarksAudioResponse> {

   private static final String JSON_POSTS = "posts";
   public static final int NUMBER_OF_BOOKMARKS_TO_LOAD_NEXT_PAGE = 10;

   public class BookmarksAudioResponse extends PostsService.PostsResponse {
      public BookmarksAudioResponse(Exception exception) {
         super(exception);
      }

      public BookmarksAudioResponse() {
      }
   }

   public BookmarksAudioService() {
      super("BookmarksAudioService", BookmarksAudioResponse.class);
   }

   @Override
   public void initParams(Intent intent) {
   }

   @Override
   public void handleLoad() throws JSONException, IOException {
      PostServiceCaller postServiceCaller = BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);

      List<Bookmark> existingAudioBookmarks = Bookmark.getAudioBookmarkPosts(getRealm());
      // Needs at least one stored audio bookmark; its bookmark id is the cursor each batch starts
      // after.
      String bookmarkId = existingAudioBookmarks.get(existingAudioBookmarks.size() - 1).getBookmarkId();

      List<Bookmark> readLaterBookmarks;
      List<String> postKeysToLoad;
      BookmarksAudioResponse responseObject;

      do {
         // Up to 15 read-later bookmarks after the cursor per pass.
         readLaterBookmarks = Bookmark.getReadLaterBookmarksForAudioLoad(getRealm(), 15, bookmarkId);

         postKeysToLoad = new ArrayList<>();

         // Nothing left after the cursor: reports no more posts and clears the shared flag.
         if (readLaterBookmarks.isEmpty()) {
            responseObject = new BookmarksAudioResponse();
            responseObject.containsMorePosts = false;
            BaseApplication.getInstance().getAppData().mContainsMoreBookmarkAudioPostsToLoad = false;
            modifyResponseObject(responseObject);
            responseObject.setStatusOk();
            BaseApplication.postOnMain(responseObject);

            return;
         } else {

            for (Bookmark bookmark : readLaterBookmarks) {
               if (!bookmark.containsPost()) {
                  postKeysToLoad.add(bookmark.getRemoteId());
               }
            }

            if (!postKeysToLoad.isEmpty()) {
               if (loadPosts(postServiceCaller, postKeysToLoad)) {
                  // Brings this Realm up to date before the bookmarks are checked for posts and
                  // audio.
                  getRealm().refresh();
                  boolean audioIncluded = false;

                  for (Bookmark bookmark : readLaterBookmarks) {
                     // A bookmark still without a post after the load joins the ignore list.
                     if (bookmark.getPost() == null) {
                        BaseApplication.getInstance().mBookmarkAudioPostIdsIgnoreList.add(bookmark.getRemoteId());
                     }
                     if (bookmark.getAudio() != null) {
                        audioIncluded = true;
                     }
                  }

                  // The first batch with any audio ends the loop; otherwise the cursor moves past
                  // this batch and the next pass starts.
                  if (audioIncluded) {
                     break;
                  }
               } else {
                  // A failed load other than post-not-found ends the run without posting a
                  // response.
                  return;
               }
            }

            bookmarkId = readLaterBookmarks.get(readLaterBookmarks.size() - 1).getBookmarkId();
         }

      } while (true);

      // Reached only through the break, so the last batch held at least one audio bookmark.
      responseObject = new BookmarksAudioResponse();
      responseObject.containsMorePosts = true;
      modifyResponseObject(responseObject);
      responseObject.setStatusOk();
      BaseApplication.postOnMain(responseObject);

      // Called only on this path, after new audio posts were saved.
      AudioSessionManager.updatePlayingPostQueIfNeeded(this, getRealm());
   }

   @Override
   public void modifyResponseObject(BookmarksAudioResponse responseObject) {
      // Every response here, including error responses from getResponseObject, is marked as a
      // next-page load.
      responseObject.nextPageLoading = true;
   }

   @Override
   public BookmarksAudioResponse getResponseObject(Exception exception) {
      BookmarksAudioResponse responseObject = new BookmarksAudioResponse(exception);
      modifyResponseObject(responseObject);
      return responseObject;
   }

   /**
    * Requests all keys in one call as a comma-joined list, e.g. x and y become "x,y". Returns true
    * when the posts were saved or the server answered post-not-found, which ignores all the keys;
    * false on other errors.
    */
   private boolean loadPosts(PostServiceCaller postServiceCaller, List<String> postKeysToLoad) throws JSONException, IOException {
      Call<JsonObject> call = postServiceCaller.getPostsForIds(
         BaseApplication.getInstance().getDeviceTokenHeaderValue(),
         TextUtils.join(",", postKeysToLoad),
         "dn-3-cz"
      );
      Response<JsonObject> response = call.execute();
      JSONObject jsonObjectResponse;

      if (response.isSuccessful()) {
         jsonObjectResponse = getJSONObjectResponse(response);

         JSONObject postObject;
         JSONArray posts = jsonObjectResponse.getJSONArray(JSON_POSTS);

         for (int i = 0; i < posts.length(); i++) {
            postObject = posts.getJSONObject(i);
            // Each post is saved in its own transaction.
            getRealm().beginTransaction();
            Post.parseJsonResponseAndSaveToRealm(postObject, getRealm());
            getRealm().commitTransaction();
         }

         return true;
      } else {
         if (handleServerError(response).isPostNotFound()) {
            BaseApplication.getInstance().mBookmarkAudioPostIdsIgnoreList.addAll(postKeysToLoad);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Starts the service only while the app flag says more audio bookmarks may remain; handleLoad
    * clears the flag once bookmarks run out.
    */
   public static void loadNextAudioBookmarks(Context context) {
      try {
         if (BaseApplication.getInstance().getAppData().mContainsMoreBookmarkAudioPostsToLoad) {
            Intent intent = new Intent(context, BookmarksAudioService.class);
            context.startService(intent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}

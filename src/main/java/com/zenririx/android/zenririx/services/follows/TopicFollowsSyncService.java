/*
 * Keeps the signed-in user's followed topics in step with the server and fills in metadata for
 * followed authors and tags, as a background intent service. handleLoad first pushes locally
 * changed follows, then fetches the server list and makes the local set match it. It then
 * unfollows blacklisted ids, fetches missing author and tag records, and last posts the sync
 * response to the main thread. The blacklist in shared preferences links loadAuthorTag to
 * removeUnexistingTopicsIfNeeded across runs, and the two static methods start the service.
 */
package com.zenririx.android.zenririx.services.follows;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.FollowsCaller;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.Follow;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.services.BaseResponse;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class TopicFollowsSyncService extends BaseIntentService<TopicFollowsSyncService.SyncResponse> {

   /**
    * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000; loadFollowsIfNeeded starts a
    * reload once this much time has passed since the stored load time.
    */
   public static final int LOAD_INTERVAL = 1000 * 60 * 60 * 24;

   /**
    * Body type of the follows request and also the object posted to the main thread; startMainSync
    * reads follows from it.
    */
   public static class SyncResponse extends BaseResponse {

      public List<ServerFollow> follows;

      public SyncResponse (Exception e) {
         super(e);
      }

      @Override
      public boolean canLogoutUser() {
         return true;
      }
   }

   public TopicFollowsSyncService() {
      super("TopicFollowsSyncService", SyncResponse.class);
   }

   @Override
   public void initParams(Intent intent) {
   }

   @Override
   public SyncResponse getResponseObject(Exception e) {
      return new SyncResponse(e);
   }

   @Override
   public void modifyResponseObject(SyncResponse responseObject) {
   }

   @Override
   public void handleLoad() throws IOException {
      // Built on the authenticated adapter and reused for pushing, fetching and unfollowing.
      FollowsCaller caller = BaseApplication.getInstance().getRestAdapters().getAuthRestAdapter().create(FollowsCaller.class);
      SyncResponse syncResponse = null;

      if (BaseApplication.getInstance().isUserLoggedIn()) {
         // Local changes are pushed before the server list is read, because startMainSync makes
         // the local set match the server and would otherwise undo a follow or unfollow not yet
         // sent.
         syncUnsyncedFollows(caller);
         syncResponse = startMainSync(caller);

         // Checked again after the network calls; the load time and the cleared reload flag are
         // stored only while a user is still logged in.
         if (BaseApplication.getInstance().isUserLoggedIn()) {
            BaseApplication.getInstance().getAppData().getLoggedUser().setLastFollowsLoadTimestamp(new Date().getTime(), this);
            BaseApplication.getInstance().getAppData().mFollowsShouldBeLoaded = false;
         }
      }

      // Runs with or without a login; without one it only unfollows locally.
      removeUnexistingTopicsIfNeeded(caller);

      loadMissingAuthorTags();

      // Stays null when no user was logged in or the follows request failed, and then nothing is
      // posted.
      if (syncResponse != null) {
         BaseApplication.postOnMain(syncResponse);
      }
   }

   /**
    * Fetches the server's follow list with the auth token; on a non-successful status it passes
    * the response to handleServerError and returns null if that call returns.
    */
   private SyncResponse loadFollows(FollowsCaller caller) throws IOException {
      Call<SyncResponse> call = caller.getFollows(
              BaseApplication.getInstance().getAuthTokenHeaderValue(),
              "mobile"
      );
      Response<SyncResponse> response = call.execute();
      if (response.isSuccessful()) {
         return response.body();
      } else {
         handleServerError(response);
      }

      return null;
   }

   private SyncResponse startMainSync(FollowsCaller caller) throws IOException {
      // Read before the request, after syncUnsyncedFollows ran. Example: local {a, b} and server
      // {b, c} unfollows a, follows c and leaves b untouched.
      List<String> localFollowedKeys = Follow.getFollowedKeys();
      SyncResponse autoresolvedSyncResponse = loadFollows(caller);

      if (autoresolvedSyncResponse != null) {
         /* unfollow local topics that are no longer on server */
         List<String> toUnfollow = new ArrayList<>();
         for (String localKey : localFollowedKeys) {
            boolean localTopicIsOnServerList = false;
            for (ServerFollow serverFollowedTopic : autoresolvedSyncResponse.follows) {
               if (serverFollowedTopic.topic.equals(localKey)) {
                  localTopicIsOnServerList = true;
               }
            }
            if (!localTopicIsOnServerList) {
               toUnfollow.add(localKey);
            }
         }
         for (String serverUnfollowedTopic : toUnfollow) {
            Follow.followUnfollowFromMainSync(serverUnfollowedTopic, false);
         }

         /* now follow local topics which are missing */
         List<String> toFollow = new ArrayList<>();
         for (ServerFollow followToUpdate : autoresolvedSyncResponse.follows) {
            boolean needsToBeFollowedLocally = true;
            for (String localFollowKey : localFollowedKeys) {
               if (followToUpdate.topic.equals(localFollowKey)) {
                  needsToBeFollowedLocally = false;
               }
            }
            if (needsToBeFollowedLocally) {
               toFollow.add(followToUpdate.topic);
            }
         }
         for (String followToUpdate : toFollow) {
            Follow.followUnfollowFromMainSync(followToUpdate, true);
         }
      }

      return autoresolvedSyncResponse;
   }

   /**
    * Sends each follow not yet marked synced as a follow or unfollow, chosen by its current state.
    * An ok-less success body leaves it unsynced for a later run; a non-successful status throws,
    * which ends handleLoad before the main sync.
    */
   private void syncUnsyncedFollows(FollowsCaller caller) throws IOException {
      List<Follow> unsyncedFollows = Follow.getUnsyncedFollows(getRealm());
      Call<TopicFollowUnfollowService.FollowResponse> call;
      Response<TopicFollowUnfollowService.FollowResponse> followResponse;
      for (Follow follow : unsyncedFollows) {
         if (follow.isFollowed()) {
            call = caller.follow(
                    BaseApplication.getInstance().getAuthTokenHeaderValue(),
                    follow.getKey(),
                    "mobile"
            );
         } else {
            call = caller.unfollow(
                    BaseApplication.getInstance().getAuthTokenHeaderValue(),
                    follow.getKey(),
                    "mobile"
            );
         }
         followResponse = call.execute();
         if (followResponse.isSuccessful()) {
            if (followResponse.body().isOk()) {
               // One transaction per follow, so follows already confirmed stay marked if a later
               // one throws.
               getRealm().beginTransaction();
               follow.setIsSynced();
               getRealm().commitTransaction();
            }
         } else {
            throw new IOException("error while follow unfollow");
         }
      }
   }

   /**
    * Fetches metadata for each followed author and tag that has no AuthorTagCategory linked; each
    * fetch handles its own errors, so one failure does not stop the rest.
    */
   private void loadMissingAuthorTags() {
      PostServiceCaller postServiceCaller = BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);

      List<Follow> followedAuthors = Follow.getFollowingAuthors(getRealm());
      for (Follow followedAuthor : followedAuthors) {
         if (followedAuthor.getAuthorTagCategory() == null) {
            loadAuthorTag(postServiceCaller, followedAuthor.getAuthorTagCategoryId(), null, "author");
         }
      }

      List<Follow> followedTags = Follow.getFollowingTags(getRealm());
      for (Follow followedTag : followedTags) {
         if (followedTag.getAuthorTagCategory() == null) {
            loadAuthorTag(postServiceCaller, null, followedTag.getAuthorTagCategoryId(), "tag");
         }
      }
   }

   /**
    * Callers pass either authorId or tagId, with type naming which; the metadata comes from the
    * meta object of a posts request filtered by that id.
    */
   private void loadAuthorTag(PostServiceCaller postServiceCaller, String authorId, String tagId, String type) {
      Call<JsonObject> call;
      Response<JsonObject> response;
      JSONObject jsonObjectResponse;
      JSONObject meta;

      try {
         String idToTest = type.equals("author") ? authorId : tagId;
         if (BaseApplication.getInstance().getSharedPrefsData().getBlackListedAuthorTags().contains(idToTest)) {
            return;
         }
         call = postServiceCaller.getPosts(
                 BaseApplication.getInstance().getDeviceTokenHeaderValue(),
                 authorId,
                 null,
                 null,
                 tagId,
                 "dn-3-cz"
         );
         response = call.execute();
         if (response.isSuccessful()) {
            jsonObjectResponse = getJSONObjectResponse(response);

            if (jsonObjectResponse.has("meta")) {
               meta = jsonObjectResponse.getJSONObject("meta");

               // Saved only when meta carries all three of type, id and name.
               if (meta.has(AuthorTagCategory.JsonField.TYPE.getFieldName()) &&
                       meta.has(AuthorTagCategory.JsonField.ID.getFieldName()) &&
                       meta.has(AuthorTagCategory.JsonField.NAME.getFieldName())) {

                  getRealm().beginTransaction();
                  AuthorTagCategory.parseJsonResponseAndSaveToRealm(meta, getRealm(), type);
                  getRealm().commitTransaction();
               }
            }
         } else {
            // A not-existing-tag error blacklists the id, so this method skips it from then on and
            // removeUnexistingTopicsIfNeeded unfollows it.
            if (getServerErrorObject(response).isUnExistingTag()) {
               if (!TextUtils.isEmpty(authorId)) {
                  BaseApplication.getInstance().getSharedPrefsData().addBlackListedAuthorTags(authorId);
               } else {
                  BaseApplication.getInstance().getSharedPrefsData().addBlackListedAuthorTags(tagId);
               }
            }
         }
      } catch (Exception e) {
         // Any failure, including JSON errors, ends only this id's load; the caller's loop
         // continues.
         e.printStackTrace();
      }
   }

   /**
    * Followed authors and tags whose ids loadAuthorTag put on the blacklist no longer exist. They
    * are unfollowed locally and then on the server; a failed server call is printed and the next
    * run tries again, since the main sync follows them locally once more.
    */
   private void removeUnexistingTopicsIfNeeded(FollowsCaller caller) {
      Collection<String> blackListedIds = BaseApplication.getInstance().getSharedPrefsData().getBlackListedAuthorTags();
      if (blackListedIds.isEmpty()) {
         return;
      }

      // Follows are matched to the blacklist by category id but unfollowed by their follow key.
      List<Follow> follows = new ArrayList<>(Follow.getFollowingAuthors(getRealm()));
      follows.addAll(Follow.getFollowingTags(getRealm()));
      List<String> keysToUnfollow = new ArrayList<>();
      for (Follow follow : follows) {
         if (blackListedIds.contains(follow.getAuthorTagCategoryId())) {
            keysToUnfollow.add(follow.getKey());
         }
      }

      // The local unfollow happens first; the server call needs a login and its response is not
      // checked.
      for (String key : keysToUnfollow) {
         Follow.followUnfollowFromMainSync(key, false);
         if (BaseApplication.getInstance().isUserLoggedIn()) {
            try {
               caller.unfollow(BaseApplication.getInstance().getAuthTokenHeaderValue(), key, "mobile").execute();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Starts a sync when the app flags follows for reload, when no load time is stored, or when at
    * least LOAD_INTERVAL has passed. Example: a load 23 hours ago gives 82,800,000 < 86,400,000,
    * so without the flag nothing starts.
    */
   public static void loadFollowsIfNeeded(Context context) {
      if (BaseApplication.getInstance().getAppData().isUserLoggedIn()) {
         Long lastLoadedTimestamp = BaseApplication.getInstance().getAppData().getLoggedUser().getLastFollowsLoadTimestamp(context);
         long newTimestamp = new Date().getTime();

         if (BaseApplication.getInstance().getAppData().mFollowsShouldBeLoaded || lastLoadedTimestamp == null || newTimestamp - lastLoadedTimestamp >= LOAD_INTERVAL) {
            forceLoadFollows(context);
         }
      }
   }

   /**
    * Starts the service for a logged-in user whatever the last load time; any exception from
    * startService is dropped without logging.
    */
   public static void forceLoadFollows(Context context) {
      if (BaseApplication.getInstance().getAppData().isUserLoggedIn()) {
         try {
            Intent intent = new Intent(context, TopicFollowsSyncService.class);
            context.startService(intent);
         } catch (Exception e) {
         }
      }
   }

   /**
    * One entry of the server's follow list; this class reads only topic, comparing it with local
    * follow keys.
    */
   private static class ServerFollow {
      public String created_at;
      public String device_id;
      public String source;
      public String topic;
   }
}

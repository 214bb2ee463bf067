/*
 * Pushes locally queued bookmark additions and deletions to the bookmarks server. The static
 * addBookmark and deleteBookmark methods record a pending BookmarkSync entry and post an
 * OnBookmarkChange event on the main thread. They then start the service if the device is
 * connected. handleLoad walks every pending entry: an addition first gets a URL from the stored
 * Post, fetching the post if it is not stored, and then sends an AddBookmarkBody; a deletion sends
 * a DeleteBookmarkBody. Each successful reply saves the returned bookmark and updates the entry in
 * one Realm transaction. A failed deletion ends the run early.
 */
package com.zenririx.android.zenririx.services.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.BookmarksServiceCaller;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.BookmarkSync;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.services.BaseResponse;
import com.zenririx.android.zenririx.services.BookmarkDownloaderService;
import com.zenririx.android.zenririx.services.posts.PostService;
import com.zenririx.android.zenririx.ui.audio.AndroidAutoBrowserService;
import com.zenririx.android.zenririx.utils.NetworkingUtils;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class BookmarkSyncService extends BaseIntentService<BookmarkSyncService.BookmarkSyncResponse> {

    /**
     * Key of the single bookmark object in both add and delete replies; getJSONObject throws
     * JSONException if it is absent.
     */
    private static final String JSON_BOOKMARK = "bookmark";

    public BookmarkSyncService() {
        super("BookmarkSyncService", BookmarkSyncResponse.class);
    }

    /**
     * No extras are read; each run works only from the pending entries stored in Realm.
     */
    @Override
    public void initParams(Intent intent) {

    }

    @Override
    public void handleLoad() throws JSONException, IOException {
        // Created once per run and shared by every add and delete request in the loop below.
        BookmarksServiceCaller caller =
                BaseApplication.getInstance().getRestAdapters().getBookmarksRestAdapter().create(BookmarksServiceCaller.class);

        for (BookmarkSync bookmarkSync : BookmarkSync.getBookmarksToSync(getRealm())) {
            if (bookmarkSync.isBookmarked()) {
                // An addition queued through deleteBookmark's path never gets here, but
                // addBookmark may store an empty URL; the add request sends the URL, so it is
                // taken from the stored Post first.
                if (TextUtils.isEmpty(bookmarkSync.getUrl())) {
                    Post post = Post.find(getRealm(), bookmarkSync.getPostId());
                    if (post == null) {
                        // execute() runs the request synchronously and blocks until the reply or
                        // an IOException, which propagates out of handleLoad.
                        Response<JsonObject> response =
                                BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class).getPost(
                                        BaseApplication.getInstance().getDeviceTokenHeaderValue(), bookmarkSync.getPostId(),
                                        "dn-3-cz").execute();

                        if (response.isSuccessful()) {
                            PostService.handlePostResponse(response, getRealm());
                            // The post is looked up again after its reply is handled; if it is
                            // still not found, nothing is sent for this entry in this run.
                            post = Post.find(getRealm(), bookmarkSync.getPostId());
                            if (post != null) {
                                bookmarkSync.setUrl(post.getUrl());
                                addBookmark(caller, bookmarkSync);
                            }
                        } else {
                            // A failed post fetch does not stop the loop; the next entry is still
                            // processed.
                            handleServerError(response);
                        }
                    } else {
                        bookmarkSync.setUrl(post.getUrl());
                        addBookmark(caller, bookmarkSync);
                    }
                } else {
                    addBookmark(caller, bookmarkSync);
                }
            } else {
                // A deletion is identified only by the post id, so no URL lookup is needed.
                DeleteBookmarkBody body = new DeleteBookmarkBody(bookmarkSync.getPostId());
                Response<JsonObject> response = caller.deleteBookmark(BaseApplication.getInstance().getAuthTokenHeaderValue(),
                        "denikncz", body, bookmarkSync.getType()).execute();

                if (response.isSuccessful()) {
                    JSONObject jsonObject = getJSONObjectResponse(response).getJSONObject(JSON_BOOKMARK);
                    // The bookmark save and the entry update share one transaction, so both commit
                    // together.
                    getRealm().beginTransaction();
                    if (!bookmarkSync.isBookmarked()) {
                        bookmarkSync.setAsFinished(true, false);
                    } else {
                        bookmarkSync.setAsFinished(false, false);
                    }
                    Bookmark.parseJsonResponseAndSaveToRealm(jsonObject, getRealm());
                    getRealm().commitTransaction();
                } else {
                    // On a failed delete the error is handled and the method returns, so later
                    // entries wait for a later run and the refresh event below is not posted.
                    bookmarkSync.setAsFinished(false, true);
                    handleServerError(response);
                    return;
                }

            }
        }

        // Posted once after the loop so the Android Auto bookmarks list reloads with the new
        // state.
        BaseApplication
                .postOnMain(new AndroidAutoBrowserService.AudioAndroidAutoBookmarksListRefresh());
    }

    @Override
    public BookmarkSyncResponse getResponseObject(Exception e) {
        BookmarkSyncResponse response = new BookmarkSyncResponse(e);
        modifyResponseObject(response);
        return response;
    }

    @Override
    public void modifyResponseObject(BookmarkSyncResponse bookmarkSyncResponse) {

    }

    @Override
    public void finalizeLoad() {
        super.finalizeLoad();
    }

    /**
     * Sends one add request. On success it stores the returned bookmark and updates the entry in
     * one transaction, then drops the post id from the shared preferences list and starts image
     * downloads. It returns true on success and false after a server error, whereas a failed
     * deletion returns from handleLoad; a failed addition lets the loop continue.
     */
    private boolean addBookmark(BookmarksServiceCaller caller, BookmarkSync bookmarkSync) throws JSONException, IOException {
        AddBookmarkBody body = new AddBookmarkBody(bookmarkSync.getUrl(), bookmarkSync.getPostId());
        Response<JsonObject> response = caller.addBookmark(BaseApplication.getInstance().getAuthTokenHeaderValue(), "denikncz", body,
                bookmarkSync.getType()).execute();

        if (response.isSuccessful()) {
            JSONObject jsonObject = getJSONObjectResponse(response).getJSONObject(JSON_BOOKMARK);
            getRealm().beginTransaction();
            Bookmark.parseJsonResponseAndSaveToRealm(jsonObject, getRealm());
            if (bookmarkSync.isBookmarked()) {
                bookmarkSync.setAsFinished(true, false);
            } else {
                bookmarkSync.setAsFinished(false, false);
            }
            getRealm().commitTransaction();
            // Runs only after the commit, so the preference entry is removed only once the
            // bookmark is stored.
            BaseApplication.getInstance().getSharedPrefsData().removePostIdToBookmark(bookmarkSync.getPostId());
            BookmarkDownloaderService.downloadImages(this);
            return true;
        } else {
            bookmarkSync.setAsFinished(false, true);
            handleServerError(response);
            return false;
        }
    }

    /**
     * Logs the analytics event, queues the entry as bookmarked and notifies listeners at once,
     * before the server has replied; the sync itself happens in the service.
     */
    public static void addBookmark(Context context, String postId, String postUrl, String bookmarkType) {
        BaseApplication.getInstance().getAnalyticsTrackers().logPostBookmark(postId);
        BookmarkSync.addPostBookmark(postId, true, bookmarkType, postUrl);
        BaseApplication.postOnMain(OnBookmarkChange.createForAdding(postId, bookmarkType));
        syncChangedBookmarks(context);
    }

    /**
     * Queues the entry with no URL, because a deletion sends only the post id.
     */
    public static void deleteBookmark(Context context, String postId, String bookmarkType) {
        BookmarkSync.addPostBookmark(postId, false, bookmarkType, null);
        BaseApplication.postOnMain(OnBookmarkChange.createForDeleting(postId, bookmarkType));
        syncChangedBookmarks(context);
    }

    /**
     * When offline nothing starts and entries stay queued for a later call; any exception from
     * startService is swallowed, so callers never see a failure.
     */
    public static void syncChangedBookmarks(Context context) {
        if (NetworkingUtils.isConnected(context)) {
            try {
                context.startService(new Intent(context, BookmarkSyncService.class));
            } catch (Exception e) {
            }
        }
    }

    public static class BookmarkSyncResponse extends BaseResponse {

        public BookmarkSyncResponse(Exception e) {
            super(e);
        }

        public BookmarkSyncResponse() {

        }

        @Override
        public boolean canLogoutUser() {
            return true;
        }
    }

    /**
     * Event posted on the main thread for each local change; isAddingBookmark is true from
     * createForAdding and false from createForDeleting.
     */
    public static class OnBookmarkChange {

        public String postId;
        public String bookmarkType;
        public boolean isAddingBookmark;

        public OnBookmarkChange(String postId, String bookmarkType, boolean isAddingBookmark) {
            this.postId = postId;
            this.bookmarkType = bookmarkType;
            this.isAddingBookmark = isAddingBookmark;
        }

        public static OnBookmarkChange createForAdding(String postId, String bookmarkType) {
            return new OnBookmarkChange(postId, bookmarkType, true);
        }

        public static OnBookmarkChange createForDeleting(String postId, String bookmarkType) {
            return new OnBookmarkChange(postId, bookmarkType, false);
        }
    }

    /**
     * remote_id carries the post id; status and client are fixed for every add request.
     */
    public static class AddBookmarkBody {

        String url;
        String remote_id;
        String status = "new";
        String client = "adn";

        AddBookmarkBody(String url, String remote_id) {
            this.url = url;
            this.remote_id = remote_id;
        }
    }

    public static class DeleteBookmarkBody {

        String remote_id;
        String status = "deleted";
        String client = "adn";

        DeleteBookmarkBody(String remote_id) {
            this.remote_id = remote_id;
        }
    }
}

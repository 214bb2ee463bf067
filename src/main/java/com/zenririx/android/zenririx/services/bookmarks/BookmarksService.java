/*
 * Downloads the logged-in user's bookmarks from the server and stores them in Realm.
 * loadBookmarksIfNeeded starts the service when an app-level flag asks for it, when no load time
 * is recorded, or when at least LOAD_INTERVAL has passed; forceLoadBookmarks starts it whenever a
 * user is logged in. handleLoad sends the refresh timestamp stored for the user, saves every
 * returned bookmark in one transaction, and records the reply's timestamp header and the load
 * time. It then starts image downloads and posts refresh and success events on the main thread.
 */
package com.zenririx.android.zenririx.services.bookmarks;

import android.content.Context;
import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.BookmarksServiceCaller;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.services.BaseResponse;
import com.zenririx.android.zenririx.services.BookmarkDownloaderService;
import com.zenririx.android.zenririx.ui.audio.AndroidAutoBrowserService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class BookmarksService extends BaseIntentService<BookmarksService.BookmarksServiceResponse> {

    /**
     * 86,400,000 ms is 24 hours between automatic loads.
     */
    public static final int LOAD_INTERVAL = 86400000;

    private static final String JSON_DATA = "bookmarks";

    public BookmarksService() {
        super("BookmarksService", BookmarksServiceResponse.class);
    }

    @Override
    public void initParams(Intent intent) {

    }

    @Override
    public void handleLoad() throws JSONException, IOException {
        if (BaseApplication.getInstance().isUserLoggedIn()) {
            BookmarksServiceCaller caller =
                    BaseApplication.getInstance().getRestAdapters().getBookmarksRestAdapter().create(BookmarksServiceCaller.class);

            // Stored by a previous successful load from the reply's timestamp header; it may be
            // null before the first load.
            Long lastBookmarksRefreshTimestamp = BaseApplication.getInstance().getLoggedUser().getLastBookmarksRefreshTimestamp(this);
            Response<JsonObject> response = caller.getBookmarks(BaseApplication.getInstance().getAuthTokenHeaderValue(),
                    "denikncz", "adn", lastBookmarksRefreshTimestamp).execute();

            if (response.isSuccessful()) {
                JSONObject jsonObjectResponse = getJSONObjectResponse(response);

                // All bookmarks are saved in one transaction; if parsing throws partway, the
                // commit below is not reached.
                getRealm().beginTransaction();
                JSONArray jsonArray = jsonObjectResponse.getJSONArray(JSON_DATA);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Bookmark.parseJsonResponseAndSaveToRealm(jsonArray.getJSONObject(i), getRealm());
                }
                getRealm().commitTransaction();

                // Checked again because the user may have logged out while the request ran; then
                // no load state is written for that user.
                if (BaseApplication.getInstance().isUserLoggedIn()) {
                    Long responseTimestampHeader = getTimestampHeader(response);
                    // A missing header keeps the previous refresh timestamp, so the next request
                    // repeats it.
                    if (responseTimestampHeader != null) {
                        BaseApplication.getInstance().getLoggedUser().setLastBookmarksRefreshTimestamp(responseTimestampHeader, this);
                    }

                    // Clearing the flag and stamping the load time stop loadBookmarksIfNeeded from
                    // starting another load for LOAD_INTERVAL.
                    BaseApplication.getInstance().getAppData().mBookmarksShouldBeLoaded = false;
                    BaseApplication.getInstance().getAppData().getLoggedUser().setLastBookmarksLoadTimestamp(new Date().getTime(), this);
                }

                BookmarkDownloaderService.downloadImages(this);
                BaseApplication
                        .postOnMain(new AndroidAutoBrowserService.AudioAndroidAutoBookmarksListRefresh());

                BookmarksServiceResponse bookmarksServiceResponse = new BookmarksServiceResponse();
                bookmarksServiceResponse.setStatusOk();

                BaseApplication.postOnMain(bookmarksServiceResponse);
            } else {
                // No success event is posted on a server error.
                handleServerError(response);
            }
        }
    }

    @Override
    public BookmarksServiceResponse getResponseObject(Exception e) {
        return new BookmarksServiceResponse(e);
    }

    @Override
    public void modifyResponseObject(BookmarksServiceResponse bookmarksServiceResponse) {

    }

    public static void loadBookmarksIfNeeded(Context context) {
        if (BaseApplication.getInstance().getAppData().isUserLoggedIn()) {
            Long lastBookmarksLoadTimestamp = BaseApplication.getInstance().getAppData().getLoggedUser().getLastBookmarksLoadTimestamp(context);
            long currentTimeMillis = new Date().getTime();
            // Example: a load 86,340,000 ms ago is under the 86,400,000 ms interval, so nothing
            // starts; at exactly 86,400,000 ms the service starts.
            if (BaseApplication.getInstance().getAppData().mBookmarksShouldBeLoaded || lastBookmarksLoadTimestamp == null ||
                    ((currentTimeMillis - lastBookmarksLoadTimestamp) >= LOAD_INTERVAL)) {
                forceLoadBookmarks(context);
            }
        }
    }

    /**
     * Any exception from startService is ignored, so the call never fails for the caller.
     */
    public static void forceLoadBookmarks(Context context) {
        if (BaseApplication.getInstance().getAppData().isUserLoggedIn()) {
            try {
                context.startService(new Intent(context, BookmarksService.class));
            } catch (Exception ignored) {
            }
        }
    }

    public class BookmarksServiceResponse extends BaseResponse {

        public BookmarksServiceResponse(Exception e) {
            super(e);
        }

        public BookmarksServiceResponse() {

        }

        @Override
        public boolean canLogoutUser() {
            return true;
        }
    }
}

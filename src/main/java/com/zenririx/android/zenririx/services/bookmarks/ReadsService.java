/*
 * Loads the user's read history backward in time in seven-day windows and stores the posts in
 * Realm with a readOrder position. loadReads starts a first-page run that begins at the current
 * time and clears existing positions. loadReadsNextPage resumes from the ReadsLoadState saved on
 * the logged user. Within a window the server is paged with the last post id as a cursor. An empty
 * window moves the load to the previous window, and after two counted empty windows the run stops
 * and saves an exhausted state. Each run that gets posts stores one page, saves the resume state
 * and posts a ReadsResponse marked with nextPageLoading.
 */
package com.zenririx.android.zenririx.services.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.services.BaseResponse;
import com.zenririx.android.zenririx.utils.DateUtils;
import com.google.gson.JsonObject;

import io.realm.RealmResults;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ReadsService extends BaseIntentService<ReadsService.ReadsResponse> {

    private static final String PARAM_NEXT_PAGE_LOAD = "PARAM_NEXT_PAGE_LOAD";

    private static final String JSON_POSTS = "posts";
    public static final String JSON_META = "meta";
    private static final String JSON_COUNT = "count";

    /**
     * Width of one date window in days; the same value steps the window back.
     */
    private static final int NUMBER_OF_DAYS_FOR_PAGE = 7;
    /**
     * Count of empty windows, seen without a cursor, after which the run stops and saves the
     * exhausted state.
     */
    private static final int NUMBER_OF_EMPTY_PAGES_TO_LOAD = 2;

    private boolean mNextPageLoading;
    /**
     * Reset in initParams, so each started run gets a fresh count.
     */
    private int mEmptyLoadCount;

    /**
     * Date the current window ends at; getNextEndDate moves it back by one window.
     */
    private Date mLastLoadDate;
    /**
     * Server cursor inside the current window; null means the window is read from its start.
     */
    private String mLastPostId;

    public ReadsService() {
        super("PostsService", ReadsResponse.class);
    }

    @Override
    public void initParams(Intent intent) {
        // A missing extra means a first-page load.
        mNextPageLoading = intent.getBooleanExtra(PARAM_NEXT_PAGE_LOAD, false);
        if (mNextPageLoading) {
            ReadsLoadState readLoadState = BaseApplication.getInstance().getAppData().getLoggedUser().getReadLoadState(this);
            mLastLoadDate = readLoadState.lastLoadDate;
            mLastPostId = readLoadState.lastPostId;
        } else {
            mLastLoadDate = new Date();
            mLastPostId = null;
        }
        mEmptyLoadCount = 0;
    }

    @Override
    public void handleLoad() throws JSONException, IOException {
        PostServiceCaller postServiceCaller = BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);
        loadReads(postServiceCaller, mLastLoadDate);
    }

    /**
     * Error replies also get nextPageLoading through modifyResponseObject, so receivers can tell
     * which kind of load failed.
     */
    @Override
    public ReadsResponse getResponseObject(Exception e) {
        ReadsResponse readsResponse = new ReadsResponse(e);
        modifyResponseObject(readsResponse);
        return readsResponse;
    }

    @Override
    public void modifyResponseObject(ReadsResponse readsResponse) {
        readsResponse.nextPageLoading = mNextPageLoading;
    }

    private void loadReads(PostServiceCaller postServiceCaller, Date beginDate) throws IOException, JSONException {
        if (BaseApplication.getInstance().isUserLoggedIn()) {
            // A window ending today stops at the current time; older windows stop at midnight
            // after beginDate. Example: 15:00 on day D (not today) gives bottom 00:00 on D-6 and
            // top 00:00 on D+1, which is seven whole days; the next window, from 15:00 on D-7,
            // gives D-13 to 00:00 on D-6, so the windows meet without a gap.
            String topInterval = DateUtils.isToday(beginDate) ? getFormattedDate(beginDate) : getFormattedDate(getTopIntervalFromDate(beginDate));
            String bottomInterval = getFormattedDate(getBottomIntervalFromDate(beginDate));

            Response<JsonObject> response = postServiceCaller.getReads(BaseApplication.getInstance().getAuthTokenHeaderValue(),
                    mLastPostId, bottomInterval, topInterval, "dn-3-cz").execute();

            if (response.isSuccessful()) {
                // Checked again after the request; if the user logged out meanwhile, nothing is
                // stored and no response is posted.
                if (BaseApplication.getInstance().isUserLoggedIn()) {
                    getRealm().beginTransaction();
                    // This runs inside the open transaction, so the cleared positions commit
                    // together with the new posts; in a first-page run it repeats for each window
                    // tried.
                    if (!mNextPageLoading) {
                        clearAllReads();
                    }

                    JSONObject jsonObjectResponse = getJSONObjectResponse(response);
                    if (containsPosts(jsonObjectResponse)) {
                        int nextReadPosition = getNextReadPosition();
                        JSONArray postsJsonArray = jsonObjectResponse.getJSONArray(JSON_POSTS);
                        Log.e("reader", "postsCount " + postsJsonArray.length());
                        String lastPostId = null;
                        for (int i = 0; i < postsJsonArray.length(); i++) {
                            Post post = Post.parseJsonResponseAndSaveToRealm(postsJsonArray.getJSONObject(i), getRealm());
                            // Posts that already have a position keep it; the others get
                            // nextReadPosition plus their index, e.g. position 40 and index 2 give
                            // 42.
                            if (post.getReadOrder() == null) {
                                post.setReadOrder(nextReadPosition + i);
                            }

                            // The last post of the page becomes the cursor saved for the next
                            // page.
                            if (i == (postsJsonArray.length() - 1)) {
                                lastPostId = post.getId();
                            }
                        }

                        getRealm().commitTransaction();
                        ReadsResponse readsResponse = new ReadsResponse();
                        // The saved state either keeps this window and its cursor, or moves to the
                        // previous window with no cursor.
                        if (existsNextPage(jsonObjectResponse)) {
                            BaseApplication.getInstance().getAppData().getLoggedUser().setReadLoadStateData(this, true, beginDate, lastPostId);
                        } else {
                            BaseApplication.getInstance().getAppData().getLoggedUser().setReadLoadStateData(this, true, getNextEndDate(beginDate), null);
                        }
                        modifyResponseObject(readsResponse);
                        readsResponse.setStatusOk();
                        BaseApplication.postOnMain(readsResponse);
                    } else {
                        getRealm().commitTransaction();
                        // An empty reply with a cursor only ends paging within the window and is
                        // not counted; the cursor is then cleared. Example in a first-page run:
                        // window one is empty, so the count is 1 and the previous window is tried;
                        // if it is empty too, the count reaches 2 and the exhausted state is
                        // saved.
                        if (TextUtils.isEmpty(mLastPostId)) {
                            mEmptyLoadCount++;
                        }
                        mLastPostId = null;
                        if (mEmptyLoadCount >= NUMBER_OF_EMPTY_PAGES_TO_LOAD) {
                            ReadsResponse readsResponse = new ReadsResponse();
                            BaseApplication.getInstance().getAppData().getLoggedUser().setReadLoadStateData(this, false, null, null);
                            modifyResponseObject(readsResponse);
                            readsResponse.setStatusOk();
                            BaseApplication.postOnMain(readsResponse);
                        } else {
                            // Recursion is bounded because every uncounted empty reply clears the
                            // cursor, so the next empty reply is counted.
                            loadReads(postServiceCaller, getNextEndDate(beginDate));
                        }
                    }
                }
            } else {
                handleServerError(response);
            }
        }
    }

    private Date getNextEndDate(Date beginDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        calendar.add(Calendar.DAY_OF_YEAR, -NUMBER_OF_DAYS_FOR_PAGE);

        return calendar.getTime();
    }

    private Date getBottomIntervalFromDate(Date beginDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        calendar.add(Calendar.DAY_OF_YEAR, -NUMBER_OF_DAYS_FOR_PAGE + 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private Date getTopIntervalFromDate(Date beginDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private boolean containsPosts(JSONObject jsonObject) throws JSONException {
        JSONArray postsJsonArray = jsonObject.getJSONArray(JSON_POSTS);

        return postsJsonArray.length() > 0;
    }

    /**
     * Returns false only when meta has a count and the page holds fewer posts than that count.
     * Example: count 20 with 12 posts gives false, count 20 with 20 posts gives true, and no count
     * gives true. A missing meta object throws JSONException.
     */
    private boolean existsNextPage(JSONObject jsonObject) throws JSONException {
        JSONObject metaObject = jsonObject.getJSONObject(JSON_META);
        JSONArray postsJsonArray = jsonObject.getJSONArray(JSON_POSTS);

        boolean result = true;

        if (metaObject.has(JSON_COUNT)) {
            int postsCount = metaObject.getInt(JSON_COUNT);
            if (postsJsonArray.length() < postsCount) {
                result = false;
            }
        }

        return result;
    }

    /**
     * In a first-page run mLastPostId is always null here, so every read post returned by
     * getReadPosts has its readOrder set to null.
     */
    private void clearAllReads() {
        RealmResults<Post> readPosts = Post.getReadPosts(getRealm());
        if (TextUtils.isEmpty(mLastPostId)) {
            readPosts.setValue("readOrder", null);
        }
    }

    /**
     * For a next page, numbering continues one past the readOrder of the last post in the
     * getReadPosts results; a first page starts at 0.
     */
    private int getNextReadPosition() {
        RealmResults<Post> readPosts = Post.getReadPosts(getRealm());
        if (mNextPageLoading) {
            Post post = readPosts.get(readPosts.size() - 1);
            return post.getReadOrder() + 1;
        } else {
            return 0;
        }
    }

    /**
     * Formats with a time-zone offset and the app's locale; any formatting exception yields an
     * empty string.
     */
    public static String getFormattedDate(Date date) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", DateUtils.getLocale());
            return dateFormat.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * nextPageLoading is copied in by modifyResponseObject and lets receivers tell a first-page
     * result from a next-page one.
     */
    public class ReadsResponse extends BaseResponse {
        public boolean nextPageLoading = false;

        public ReadsResponse() {
        }

        public ReadsResponse(Exception e) {
            super(e);
        }
    }

    public static void loadReads(Context context) {
        try {
            Intent intent = new Intent(context, ReadsService.class);
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The extra makes initParams resume from the saved ReadsLoadState instead of starting at the
     * current time.
     */
    public static void loadReadsNextPage(Context context) {
        try {
            Intent intent = new Intent(context, ReadsService.class);
            intent.putExtra(PARAM_NEXT_PAGE_LOAD, true);
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    public static class ReadsLoadState {
        public Date lastLoadDate;
        public String lastPostId;
        public boolean containsMorePosts = true;
    }
}

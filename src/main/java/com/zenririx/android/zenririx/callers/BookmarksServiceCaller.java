/*
 * Retrofit interface for syncing bookmarks on the v3 bookmarks path. It has one GET that fetches
 * bookmarks and two POSTs to the same path, each with its own body class and a type query
 * parameter. All three return raw JSON.
 */
package com.zenririx.android.zenririx.callers;

import com.zenririx.android.zenririx.services.bookmarks.BookmarkSyncService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface BookmarksServiceCaller {

    /**
     * Retrofit leaves out a null query value, so a null timestamp sends the request without that
     * parameter.
     */
    @GET("api/v3/bookmarks/")
    Call<JsonObject> getBookmarks(
            @Header("Authorization") String authorization,
            @Query("source") String source,
            @Query("client") String client,
            @Query("timestamp") Long timestamp
    );

    @POST("api/v3/bookmarks/")
    Call<JsonObject> addBookmark(
            @Header("Authorization") String authorization,
            @Query("source") String source,
            @Body BookmarkSyncService.AddBookmarkBody body,
            @Query("type") String type
    );

    /**
     * Same path and method as addBookmark; only the body class and the type query tell the two
     * requests apart.
     */
    @POST("api/v3/bookmarks/")
    Call<JsonObject> deleteBookmark(
            @Header("Authorization") String authorization,
            @Query("source") String source,
            @Body BookmarkSyncService.DeleteBookmarkBody body,
            @Query("type") String type
    );

}

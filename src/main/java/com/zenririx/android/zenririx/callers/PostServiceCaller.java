/*
 * Retrofit interface for reading content: home, setup, post lists filtered by type, author,
 * category, tag or trending, single posts, recommendations, search and read history. Every method
 * returns a raw JsonObject for the caller to parse and takes the Authorization header. Every
 * method also sends a theme query, which the Java parameter mostly calls source. Paging goes
 * through the before query, given a post id or offset string. Several methods share the posts/
 * path and differ only in the query parameters they send.
 */
package com.zenririx.android.zenririx.callers;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface PostServiceCaller {

    @GET("home/")
    Call<JsonObject> getHome(
            @Header("Authorization") String authorization,
            @Query("theme") String source
    );

    @GET("setup")
    Call<JsonObject> getSetup(
            @Header("Authorization") String authorization,
            @Query("theme") String source
    );

    @GET("posts?audio=1&audio_type=native")
    Call<JsonObject> getAudioPodcasts(
            @Header("Authorization") String authorization,
            @Query("before") String postId,
            @Query("theme") String source
    );

    @GET("posts?audio=1&audio_type=neural")
    Call<JsonObject> getAudioPosts(
            @Header("Authorization") String authorization,
            @Query("before") String postId,
            @Query("theme") String source
    );

    @GET("posts/")
    Call<JsonObject> getLatestPosts(
            @Header("Authorization") String authorization,
            @Query("before") String postId,
            @Query("post_type") String postType,
            @Query("theme") String source
    );

    /**
     * trending is a primitive int, so it is always sent, while a null String parameter is left out
     * of the query.
     */
    @GET("posts/")
    Call<JsonObject> getTrendingPosts(
            @Header("Authorization") String authorization,
            @Query("before") String postId,
            @Query("post_type") String postType,
            @Query("trending") int trending,
            @Query("theme") String source
    );

    @GET("posts/")
    Call<JsonObject> getBlogPosts(
            @Header("Authorization") String authorization,
            @Query("before") String postId,
            @Query("post_type") String postType,
            @Query("theme") String source
    );

    @GET("followed/")
    Call<JsonObject> getRecommends(
            @Header("Authorization") String authorization,
            @Query("before") String postId,
            @Query("theme") String source
    );

    @GET("posts/")
    Call<JsonObject> getPost(
            @Header("Authorization") String authorization,
            @Query("id") String id,
            @Query("theme") String source
    );

    /**
     * Sends the same request as getPost; the two methods differ only in name.
     */
    @GET("posts/")
    Call<JsonObject> getPostsForIds(
            @Header("Authorization") String authorization,
            @Query("id") String id,
            @Query("theme") String source
    );

    /**
     * Any null argument is dropped from the query, so this one method can list posts by author,
     * category, tag or any mix of them.
     */
    @GET("posts/")
    Call<JsonObject> getPosts(
            @Header("Authorization") String authorization,
            @Query("author") String authorId,
            @Query("before") String postId,
            @Query("category") String category,
            @Query("tag") String tag,
            @Query("theme") String source
    );

    @GET("recommend/")
    Call<JsonObject> getPostRecommends(
            @Header("Authorization") String authorization,
            @Query("id") String id,
            @Query("theme") String source
    );

    @GET("search/")
    Call<JsonObject> search(
            @Header("Authorization") String authorization,
            @Query("before") String offset,
            @Query("query") String query,
            @Query("type") String searchType,
            @Query("theme") String theme
    );

    /**
     * time_from and time_to are passed as given; this interface does no date formatting.
     */
    @GET("read")
    Call<JsonObject> getReads(
            @Header("Authorization") String authorization,
            @Query("before") String offset,
            @Query("time_from") String timeFrom,
            @Query("time_to") String timeTo,
            @Query("theme") String source
    );

}

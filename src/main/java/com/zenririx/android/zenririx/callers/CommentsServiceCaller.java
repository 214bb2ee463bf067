/*
 * Retrofit interface that fetches comment info for one post, given its reference as the id query,
 * returned as raw JSON.
 */
package com.zenririx.android.zenririx.callers;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CommentsServiceCaller {

    @GET("story/count/")
    Call<JsonObject> getCommentsInfoForPost(
            @Query("id") String postReference
    );

}

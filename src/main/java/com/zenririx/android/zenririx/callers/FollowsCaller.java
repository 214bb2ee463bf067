/*
 * Declares three follows requests: a GET for the list, and form posts that follow or unfollow one
 * topic. Each sends the caller's Authorization value and a source.
 */
package com.zenririx.android.zenririx.callers;

import com.zenririx.android.zenririx.services.follows.TopicFollowUnfollowService;
import com.zenririx.android.zenririx.services.follows.TopicFollowsSyncService;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface for the followed topics of the signed-in user, on the account base URL.
 */
public interface FollowsCaller {

    /**
     * The source goes in the query string; Retrofit leaves out a header or query whose value is
     * null.
     */
    @GET("api/v1/follows/")
    Call<TopicFollowsSyncService.SyncResponse> getFollows(
            @Header("Authorization") String authorization,
            @Query("source") String source
    );

    /**
     * FormUrlEncoded is required for the Field parameters, which are sent as the form body.
     */
    @FormUrlEncoded
    @POST("api/v1/follows/follow/")
    Call<TopicFollowUnfollowService.FollowResponse> follow(
            @Header("Authorization") String authorization,
            @Field("topic") String topicKey,
            @Field("source") String source
    );

    @FormUrlEncoded
    @POST("api/v1/follows/unfollow/")
    Call<TopicFollowUnfollowService.FollowResponse> unfollow(
            @Header("Authorization") String authorization,
            @Field("topic") String topicKey,
            @Field("source") String source
    );
}

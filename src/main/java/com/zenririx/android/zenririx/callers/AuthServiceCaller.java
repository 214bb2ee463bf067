/*
 * Retrofit interface declaring the account endpoints: purchase verification, sign-in by Google
 * token, password or magic-link token, logout, user creation and info, share URLs, device tokens
 * and subscriptions. Retrofit generates the implementation, and each method returns an unexecuted
 * Call that the caller must execute or enqueue. Endpoints for a signed-in session take the
 * Authorization header value as a plain string argument. The sign-in and account-creation
 * endpoints also send a device_token form field. Paths are relative, so they resolve against the
 * base URL of the Retrofit instance that builds this interface.
 */
package com.zenririx.android.zenririx.callers;

import com.zenririx.android.zenririx.services.auth.FixUserIdService;
import com.zenririx.android.zenririx.services.auth.GetDeviceTokenService;
import com.zenririx.android.zenririx.services.auth.LogoutService;
import com.zenririx.android.zenririx.services.auth.SendMagicLinkService;
import com.zenririx.android.zenririx.services.auth.ShareUrlService;
import com.zenririx.android.zenririx.services.auth.SubscriptionsResponse;
import com.zenririx.android.zenririx.services.auth.UserCreateService;
import com.zenririx.android.zenririx.services.auth.VerifyPurchaseService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AuthServiceCaller {

    /**
     * The body object is serialized by whatever converter the Retrofit builder was given, not as
     * form fields.
     */
    @POST("api/v1/google-play-billing/verify-purchase/")
    Call<VerifyPurchaseService.VerifyPurchaseResponse> verifyPurchase(
            @Header("Authorization") String authorization,
            @Body VerifyPurchaseService.VerifyPaymentBody id
    );

    /**
     * The boolean createAccessToken is sent as its string form, true or false, and the raw
     * JsonObject reply is left for the caller to parse.
     */
    @FormUrlEncoded
    @POST("api/v1/users/google-token-sign-in")
    Call<JsonObject> loginWithGoogle(
            @Field("device_token") String deviceToken,
            @Field("id_token") String idToken,
            @Field("gsi_auth_code") String authCode,
            @Field("create_access_token") boolean createAccessToken,
            @Field("source") String source
    );

    @FormUrlEncoded
    @POST("api/v1/users/logout/")
    Call<LogoutService.LogoutResponse> logout(
            @Header("Authorization") String authorization,
            @Field("nothing") String nothing
    );

    @FormUrlEncoded
    @POST("api/v1/users/login/")
    Call<JsonObject> login(
            @Field("device_token") String deviceToken,
            @Field("email") String email,
            @Field("password") String password,
            @Field("source") String source
    );

    /**
     * The same token is passed twice, once in the form body and once in the URL query, and each
     * copy comes from its own argument.
     */
    @FormUrlEncoded
    @POST("api/v1/users/autologin-token-login")
    Call<JsonObject> loginWithMagicLinkToken(
            @Field("autologin_token") String token,
            @Query("autologin_token") String tokenQuery,
            @Field("device_token") String deviceToken,
            @Field("source") String source
    );

    @FormUrlEncoded
    @POST("api/v1/magic-link/send")
    Call<SendMagicLinkService.SendMagicLinkResponse> sendMagicLink(
            @Field("email") String email,
            @Field("source") String source
    );

    @FormUrlEncoded
    @POST("api/v1/users/create/")
    Call<UserCreateService.UserCreateResponse> createUser(
            @Header("Authorization") String authorization,
            @Field("device_token") String deviceToken,
            @Field("email") String email,
            @Field("source") String source
    );

    /**
     * The same endpoint is also declared by getUserInfoJson, which returns the reply as a raw
     * JsonObject instead of this typed response.
     */
    @GET("api/v1/user/info")
    Call<FixUserIdService.UserInfoResponse> getUserInfo(
            @Header("Authorization") String authorization
    );

    @GET("api/v1/user/info")
    Call<JsonObject> getUserInfoJson(
            @Header("Authorization") String authorization
    );

    @FormUrlEncoded
    @POST("api/v1/content/share-url")
    Call<ShareUrlService.ShareUrlResponse> shareArticleUrl(
            @Header("Authorization") String authorization,
            @Field("url") String articleUrl
    );


    @FormUrlEncoded
    @POST("api/v1/users/get-device-token")
    Call<GetDeviceTokenService.DeviceTokenResponse> getDeviceToken(
            @Field("device_id") String deviceId,
            @Field("access_token") String accessToken
    );

    /**
     * Unlike the v1 endpoints above, this one uses the v3 path and takes source as a query
     * parameter.
     */
    @GET("api/v3/users/subscriptions")
    Call<SubscriptionsResponse> loadSubscriptions(
            @Header("Authorization") String authorization,
            @Query("source") String source
    );
}

/*
 * Retrofit interface with one parameterless GET of widget/, returning raw JSON.
 */
package com.zenririx.android.zenririx.callers;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;

public interface MpmCaller {

    @GET("widget/")
    Call<JsonObject> getSticky();

}

/*
 * Declares a POST to "init" that sends an InitRequest and returns an AppConfig.
 */
package app.api;

import app.model.AppConfig;
import app.model.InitRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface InitApi {

    @POST("init")
    Call<AppConfig> init(@Body InitRequest body);

}

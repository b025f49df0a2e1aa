/*
 * Builds a Retrofit client in the constructor. The OkHttp transport uses a 20-second write,
 * connect and read timeout, and Gson parses responses in lenient mode. The base URL comes from a
 * system property when it is set, with a fixed default otherwise. getApi returns the InitApi
 * implementation that Retrofit generates.
 */
package app.api;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    // api client
    private InitApi api;

    /**
     * Class constructor
     */
    public ApiClient() {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        httpBuilder.writeTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                // the system property points the app at another server (a test or local one)
                .baseUrl(System.getProperty("dmgo.api.url", "https://mobile.example/app/rest/mobile/"))
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .client(httpBuilder.build())
                .build();
        // Relative paths such as "init" are resolved against the base URL, so a base URL given
        // through the property must end with a slash or Retrofit rejects it.
        api = retrofit.create(InitApi.class);
    }

    // getters
    public InitApi getApi() {
        return api;
    }
}

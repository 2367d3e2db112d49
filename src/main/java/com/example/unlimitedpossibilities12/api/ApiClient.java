/*
 * Builds the one Retrofit instance for ApiService on the messenger backend. Relative paths in
 * ApiService resolve under /api/; the scalars converter comes first so endpoints that answer plain
 * text reach String results, and Gson handles the model classes.
 */
package com.example.unlimitedpossibilities12.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {
    private static final String BASE_URL = "https://messenger-server.example/api/";
    private static ApiService apiService;

    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }
}

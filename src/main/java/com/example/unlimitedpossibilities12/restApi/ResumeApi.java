/*
 * Retrofit endpoint that posts a ResumeRequest as the request body and returns the raw, unparsed
 * response.
 */
package com.example.unlimitedpossibilities12.restApi;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ResumeApi {
    /**
     * The leading slash resolves this path from the base URL's root, ignoring any path segments in
     * the base URL.
     */
    @POST("/api/convenient_job_search/readyResume")
    Call<ResponseBody> createResume(@Body ResumeRequest resumeRequest);
}

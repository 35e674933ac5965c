/*
 * Adds an Accept header asking for JSON and a Basic Authorization header built from the stored
 * username and password to each request in the OkHttp chain, then forwards the rebuilt request.
 */
package com.quavitec.auto_publish_plugin

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Interceptor.Chain
import okhttp3.Request.Builder
import okhttp3.Response

class NexusOkHttpInterceptorGv implements Interceptor {
    private String username
    private String password

    NexusOkHttpInterceptorGv(String username, String password) {
        this.username = username
        this.password = password
    }

    @Override
    Response intercept(Chain chain) throws IOException {
        // newBuilder starts from a copy of the current request; addHeader appends, so a header
        // already present is kept alongside the new one.
        Builder requestBuilder = chain.request().newBuilder()
        requestBuilder.addHeader("Accept", "application/json")
        requestBuilder.addHeader("Authorization", Credentials.basic(username, password))
        return chain.proceed(requestBuilder.build())
    }
}

/*
 * Declares the staging REST calls as Retrofit Call methods with paths relative to the base URL;
 * the two bulk POSTs share one body type and expect no response content.
 */
package com.quavitec.auto_publish_plugin

import kotlin.Unit
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface NexusServiceKt {
    @GET("staging/profile_repositories")
    fun getProfileRepositories(): Call<ProfileRepositoriesResponseKt>

    @GET("staging/repository/{repositoryId}")
    fun getRepository(@Path("repositoryId") repositoryId: String): Call<RepositoryKt>

    @POST("staging/bulk/close")
    fun closeRepository(@Body input: TransitionRepositoryInputKt): Call<Unit>

    @POST("staging/bulk/promote")
    fun releaseRepository(@Body input: TransitionRepositoryInputKt): Call<Unit>
}

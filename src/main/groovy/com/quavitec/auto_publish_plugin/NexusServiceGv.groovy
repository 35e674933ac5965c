/*
 * Retrofit interface for the staging repository API, with paths resolved against the client's base
 * URL; each method returns a Call that the caller must execute.
 */
package com.quavitec.auto_publish_plugin

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface NexusServiceGv {
    @GET("staging/profile_repositories")
    Call<ProfileRepositoriesResponseGv> getProfileRepositories()

    @GET("staging/repository/{repositoryId}")
    Call<RepositoryGv> getRepository(@Path("repositoryId") String repositoryId)

    /**
     * Close and promote take the same wrapped body of staged repository ids; the Unit result type
     * means no response body is expected.
     */
    @POST("staging/bulk/close")
    Call<Unit> closeRepository(@Body TransitionRepositoryInputGv transitionRepositoryInput)

    @POST("staging/bulk/promote")
    Call<Unit> releaseRepository(@Body TransitionRepositoryInputGv transitionRepositoryInput)
}

/*
 * Client for the staging REST API used by MavenPushTaskGv: finds the staging repository of the
 * account, closes it, waits until it is closed and then releases it. Every request passes through
 * NexusOkHttpInterceptorGv, built from the given credentials.
 */
package com.quavitec.auto_publish_plugin

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds one Retrofit service in the constructor and keeps it for all calls. The only public
 * entry, closeAndReleaseRepository, runs find, close, poll and release in that order. Release is
 * requested only after polling stops, either on a closed, non-transitioning repository or on a
 * null body.
 */
class NexusGv {
    /**
     * With a 20-second interval this allows roughly 60 polls before the timeout check throws.
     */
    private static final long CLOSE_TIMEOUT_MILLIS = 20L * 60 * 1000 // 20 minutes
    private static final long CLOSE_WAIT_INTERVAL_MILLIS = 20L * 1000 // 20 seconds

    private String username
    /**
     * A null value means any repository of the account may be picked.
     */
    private String stagingRepository
    private NexusServiceGv service

    NexusGv(String baseUrl, String username, String password, String stagingRepository) {
        this.username = username
        this.stagingRepository = stagingRepository
        // Level BODY prints whole requests and responses to standard output with an "http "
        // prefix. Application interceptors run in the order added, so the logger sees each request
        // as NexusOkHttpInterceptorGv leaves it; redacting Authorization keeps Basic credentials
        // out of that output.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor({ String message -> println "http $message" } as HttpLoggingInterceptor.Logger)
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        loggingInterceptor.redactHeader("Authorization")
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new NexusOkHttpInterceptorGv(username, password))
                .addInterceptor(loggingInterceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        // Retrofit rejects a base URL with a path that does not end in "/" by throwing
        // IllegalArgumentException here.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .build()
        service = retrofit.create(NexusServiceGv)
    }

    private RepositoryGv findStagingRepository() {
        // execute() runs the request synchronously on the calling thread.
        Response<ProfileRepositoriesResponseGv> response = service.getProfileRepositories().execute()
        if (!response.isSuccessful()) {
            // A non-2xx answer, such as 401 for bad credentials, becomes an IOException carrying
            // the server's error body text.
            throw new IOException("Cannot get profileRepositories for account $username: ${response.errorBody()?.string()}")
        }
        // A missing body or missing data list counts the same as an empty account.
        List<RepositoryGv> allRepositories = response.body()?.data ?: []
        if (allRepositories.isEmpty()) {
            println "No staging repositories found in account $username."
            return null
        }
        // With a repository id given only exact id matches count, else every repository does.
        List<RepositoryGv> candidateRepositories = stagingRepository != null ?
                allRepositories.findAll { it.repositoryId == stagingRepository } : allRepositories
        if (candidateRepositories.isEmpty()) {
            println "No matching staging repository found in account $username."
            return null
        }
        // With several candidates, the first in the server's order wins. For example, two open
        // repositories and no id picks whichever the response lists first.
        return candidateRepositories[0]
    }

    private String findAndCloseStagingRepository() {
        RepositoryGv repository = findStagingRepository()
        if (repository == null) {
            return null
        }
        String repositoryId = repository.repositoryId
        // Only an open repository is closed; any other type is rejected before a close request is
        // sent.
        if ("open" != repository.type) {
            throw new IllegalArgumentException("Repository $repositoryId is of type '${repository.type}' and not 'open'")
        }
        println "Closing repository: $repositoryId"
        // Only the status of the close response is checked; its body is never read.
        Response<?> closeResponse = service.closeRepository(
                new TransitionRepositoryInputGv(new TransitionRepositoryInputDataGv([repositoryId]))).execute()
        if (!closeResponse.isSuccessful()) {
            throw new IOException("Cannot close repository: ${closeResponse.errorBody()?.string()}")
        }
        // Waiting here keeps the release below from being sent while the repository is still
        // closing.
        waitForClose(repositoryId)
        return repositoryId
    }

    private void waitForClose(String repositoryId) {
        long startMillis = System.currentTimeMillis()
        while (true) {
            // The timeout is checked before each sleep, so the last poll can come up to one
            // interval after the 20 minutes.
            if (System.currentTimeMillis() - startMillis > CLOSE_TIMEOUT_MILLIS) {
                throw new IOException("Timeout waiting for repository close")
            }
            println "waiting for close..."
            Thread.sleep(CLOSE_WAIT_INTERVAL_MILLIS)
            try {
                // Retrofit gives a null body for a non-2xx status, so a 404 or 401 here ends the
                // wait just like a missing repository.
                RepositoryGv repository = service.getRepository(repositoryId).execute().body()
                if (repository == null) {
                    println "Service get repository is null"
                    break
                }
                // Both conditions are needed, because the type may already read closed while
                // transitioning is still true.
                if ("closed" == repository.type && !repository.transitioning) {
                    println "Service get repository is closed"
                    break
                }
            } catch (IOException e) {
                System.err.println("Exception trying to get repository status: " + e.message)
            }
        }
    }

    private void releaseStagingRepository(String repositoryId) {
        println "Releasing repository: $repositoryId"
        // As with close, only the status is checked; the second constructor argument is passed as
        // true.
        Response<?> promoteResponse = service.releaseRepository(
                new TransitionRepositoryInputGv(new TransitionRepositoryInputDataGv([repositoryId], true))).execute()
        if (!promoteResponse.isSuccessful()) {
            throw new IOException("Cannot release repository: ${promoteResponse.errorBody()?.string()}")
        }
        println "Repository $repositoryId released"
    }

    /**
     * Returns false only when no repository was found; close and release failures throw instead.
     */
    boolean closeAndReleaseRepository() {
        // A null id means nothing matched. Exceptions from finding, closing, waiting or releasing
        // propagate to the caller.
        String repositoryId = findAndCloseStagingRepository()
        if (repositoryId == null) {
            println "repository id is null break"
            return false
        }
        releaseStagingRepository(repositoryId)
        return true
    }
}

/*
 * Drives a staging repository through close and release over a Retrofit service, then polls until
 * the module's released version shows up. closeAndReleaseRepository is the entry point: it picks
 * one repository from the account list, checks that it is open, posts a close and polls its
 * status. It then waits one interval, posts a promote and finally polls the latest published
 * version. Every call is a blocking execute(), so the calling thread is held for the whole
 * sequence, which can include two waits of up to 20 minutes each. A non-successful list, close or
 * release response throws IOException carrying the error body.
 */
package com.quavitec.auto_publish_plugin

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client for the staging REST API. Every request passes through NexusOkHttpInterceptorGv, built
 * from the given credentials.
 */
class NexusKt(
    baseUrl: String,
    private val username: String,
    password: String,
    private val stagingRepository: String? = null,
    private val moduleBeanKt: AutoPublishPluginKt.ModuleBeanKt
) {

    /**
     * Assigned once in init; every request in this class goes through it.
     */
    private var service: NexusServiceKt

    /**
     * Seven spinner frames that both wait loops cycle through, plus the deadline and poll interval
     * they share; 20 minutes at 20 seconds per poll allows about 60 polls.
     */
    companion object {
        const val PROGRESS_1 = "⠹"
        const val PROGRESS_2 = "⠸"
        const val PROGRESS_3 = "⠴"
        const val PROGRESS_4 = "⠦"
        const val PROGRESS_5 = "⠇"
        const val PROGRESS_6 = "⠏"
        const val PROGRESS_7 = "⠙"
        const val CLOSE_TIMEOUT_MILLIS = 20L * 60 * 1000 // 20 minutes
        const val CLOSE_WAIT_INTERVAL_MILLIS = 20L * 1000 // 20 seconds
    }


    init {
        val loggingInterceptor = HttpLoggingInterceptor {
            println("http $it")
        }
        // BODY level prints the headers and bodies of each request and response through the
        // println above.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        // The credential interceptor is added first, so the logging interceptor sees requests
        // after it has run; the Authorization header it adds is logged redacted.
        loggingInterceptor.redactHeader("Authorization")
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(NexusOkHttpInterceptorGv(username, password))
            .addInterceptor(loggingInterceptor)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        // Paths in NexusServiceKt are relative, so they resolve against baseUrl; Retrofit rejects
        // a base URL whose path does not end with a slash.
        val retrofit: Retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .build()
        service = retrofit.create(NexusServiceKt::class.java)
    }

    /**
     * A successful response with no body returns null, which findStagingRepository treats like an
     * empty list.
     */
    private fun getProfileRepositories(): List<RepositoryKt>? {
        val profileRepositoriesResponse = service.getProfileRepositories().execute()
        if (!profileRepositoriesResponse.isSuccessful) {
            throw IOException("Cannot get profileRepositories for account $username: ${profileRepositoriesResponse.errorBody()?.string()}")
        }
        return profileRepositoriesResponse.body()?.data
    }

    /**
     * Returns the repository whose id equals stagingRepository when one is given, or else any
     * repository in the account. With several candidates it only prints a note and takes the first
     * in the server's order. Returns null when nothing matches.
     */
    private fun findStagingRepository(): RepositoryKt? {
        // find staging repository in account
        val allRepositories: List<RepositoryKt> = getProfileRepositories() ?: ArrayList<RepositoryKt>()
        if (allRepositories.isEmpty()) {
            println("No staging repositories found in account $username.")
            return null
        }

        // if a specific staging repository has been specified, filter by this profile
        val candidateRepositories: MutableList<RepositoryKt> = ArrayList()
        if (stagingRepository != null) {
            for (repositoryResponse in allRepositories) {
                if (repositoryResponse.repositoryId == stagingRepository) {
                    candidateRepositories.add(repositoryResponse)
                }
            }
        } else {
            candidateRepositories.addAll(allRepositories)
        }
        if (candidateRepositories.isEmpty()) {
            println("No matching staging repository found in account $username.")
            return null
        }
        if (candidateRepositories.size > 1) {
            println("candidate repositories size > 1")
        }

        return candidateRepositories[0]
    }

    /**
     * Returns the repository id after waitForClose returns, or null when no repository was found;
     * a repository that is not open throws before any close request.
     */
    private fun findAndCloseStagingRepository(): String? {
        val repository = findStagingRepository()
        if (repository == null) {
            println("find repository is null")
            return null
        }
        // verify we can close this repository
        val repositoryId = repository.repositoryId
        val type = repository.type
        // The type must match "open" exactly, so for example "closed" throws here.
        if ("open" != type) {
            throw IllegalArgumentException("Repository $repositoryId is of type '$type' and not 'open'")
        }
        // close staging repository
        println("[${moduleBeanKt.moduleName}] Closing repository: $repositoryId")
        val repositoryIds = ArrayList<String>()
        repositoryIds.add(repositoryId)

        // The bulk close endpoint takes a list of ids; here that list holds just this one id.
        val closeRepositoryResponse = service.closeRepository(
            TransitionRepositoryInputKt(
                TransitionRepositoryInputDataKt(
                    repositoryIds
                )
            )
        ).execute()

        if (!closeRepositoryResponse.isSuccessful) {
            throw IOException("Cannot close repository: ${closeRepositoryResponse.errorBody()?.string()}")
        }
        waitForClose(repositoryId)
        return repositoryId
    }

    /**
     * Sleeps before each status check, so the first check comes 20 seconds after the close
     * request. The loop stops when the repository reads closed and is not transitioning, or when
     * the response has no body. An IOException is printed and the loop retries until the 20-minute
     * deadline throws.
     */
    private fun waitForClose(repositoryId: String) {
        val startMillis = System.currentTimeMillis()

        val waitingChars = ArrayList<String>()
        waitingChars.add(PROGRESS_1)
        waitingChars.add(PROGRESS_2)
        waitingChars.add(PROGRESS_3)
        waitingChars.add(PROGRESS_4)
        waitingChars.add(PROGRESS_5)
        waitingChars.add(PROGRESS_6)
        waitingChars.add(PROGRESS_7)

        var i = 0
        while (true) {
            if (System.currentTimeMillis() - startMillis > CLOSE_TIMEOUT_MILLIS) {
                throw IOException("Timeout waiting for repository close")
            }
            // \r redraws the same console line; for example, i=8 selects frame 8 % 7 = 1, which is
            // PROGRESS_2.
            print("\r${waitingChars[(i++) % waitingChars.size]} [${moduleBeanKt.moduleName}] waiting for close...")
            System.out.flush()
            Thread.sleep(CLOSE_WAIT_INTERVAL_MILLIS)
            try {
                val closeRepositoryResponse = service.getRepository(repositoryId).execute()
                val responseRepositoryEntity = closeRepositoryResponse.body()
                if (responseRepositoryEntity == null){
                    println("Service get repository is null")
                    break
                }

                // Both conditions must hold: a closed type that is still transitioning keeps the
                // loop polling.
                if ("closed" == responseRepositoryEntity.type && !responseRepositoryEntity.transitioning) {
                    println("[${moduleBeanKt.moduleName}] Service get repository is closed")
                    break
                }
            } catch (e: IOException) {
                System.err.println("Exception trying to get repository status: " + e.message)
            }
        }
    }

    /**
     * Posts a promote for the single id, with the data object's second argument set to true; a
     * non-successful response throws IOException.
     */
    private fun releaseStagingRepository(repositoryId: String) {
        println("Releasing repository: $repositoryId")
        val repositoryIds = ArrayList<String>()
        repositoryIds.add(repositoryId)
        val promoteRepositoryResponse = service.releaseRepository(
            TransitionRepositoryInputKt(
                TransitionRepositoryInputDataKt(
                    repositoryIds,
                    true
                )
            )
        ).execute()
        if (!promoteRepositoryResponse.isSuccessful) {
            throw IOException("Cannot release repository: ${promoteRepositoryResponse.errorBody()?.string()}")
        }
        println("[${moduleBeanKt.moduleName}] Repository $repositoryId released")
    }

    /**
     * Returns false only when no repository was found; other failures surface as exceptions. The
     * sleep adds 20 seconds between the end of the close wait and the release request.
     */
    fun closeAndReleaseRepository(): Boolean {
        val repositoryId: String? = findAndCloseStagingRepository()
        if (repositoryId == null) {
            println("repository id is null break")
            return false
        }
        Thread.sleep(CLOSE_WAIT_INTERVAL_MILLIS)
        releaseStagingRepository(repositoryId)
        waitForRepositoryRefresh(moduleBeanKt.moduleName, moduleBeanKt.moduleVersion)
        return true
    }

    /**
     * Polls every 20 seconds until the latest version that Utils reports for moduleName gives the
     * same mergeVersion() value as localVersion. After 20 minutes without a match it returns false
     * rather than throwing.
     */
    private fun waitForRepositoryRefresh(moduleName: String, localVersion: AutoPublishPluginKt.VersionBeanKt): Boolean {
        val startMillis = System.currentTimeMillis()

        val waitingChars = ArrayList<String>()
        waitingChars.add(PROGRESS_1)
        waitingChars.add(PROGRESS_2)
        waitingChars.add(PROGRESS_3)
        waitingChars.add(PROGRESS_4)
        waitingChars.add(PROGRESS_5)
        waitingChars.add(PROGRESS_6)
        waitingChars.add(PROGRESS_7)

        var i = 0
        while (true) {
            if (System.currentTimeMillis() - startMillis > CLOSE_TIMEOUT_MILLIS) {
                println("Timeout waiting for repository refresh after release")
                return false
            }
            print("\r${waitingChars[(i++) % waitingChars.size]} [${moduleBeanKt.moduleName}]  waiting for refresh after release...")
            System.out.flush()
            Thread.sleep(CLOSE_WAIT_INTERVAL_MILLIS)
            val moduleVersion = Utils.instance.getMavenLastVersion(
                moduleName
            )
            if (moduleVersion.mergeVersion() == localVersion.mergeVersion()) {
                return true
            }
        }
    }
}

/*
 * Finds the highest published version of a module by fetching a Maven directory listing over HTTP
 * and parsing its HTML. One lazily created shared instance owns a single OkHttp client, which is
 * built during init and reused by every call. getMavenLastVersion builds the URL, requests it and
 * passes a successful body to parseMavenHtml. parseMavenHtml walks body, then main, then pre,
 * reads each child's title as a three-part version and returns the highest one. A failure other
 * than 404 waits two seconds and requests again.
 */
package com.quavitec.auto_publish_plugin

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

class Utils private constructor() {

    /**
     * Set only by getOkHttpClient, which init calls, so the client exists before any public method
     * runs.
     */
    private lateinit var okHttpClient: OkHttpClient

    private fun getOkHttpClient(): OkHttpClient {
        if (!::okHttpClient.isInitialized) {
            val logging = HttpLoggingInterceptor { message -> println("http $message") }
            // BODY level prints full request and response bodies through println, each line
            // prefixed with "http".
            logging.level = HttpLoggingInterceptor.Level.BODY
            //创建OKhttp对象
            okHttpClient = OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        }
        return okHttpClient
    }

    companion object {
        /**
         * The synchronized lazy delegate creates a single Utils on first access, so all callers
         * share one client.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Utils()
        }
    }

    init {
        getOkHttpClient()
    }


    fun getMavenLastVersion(moduleName: String): AutoPublishPluginKt.VersionBeanKt {
        getOkHttpClient()
        // The setting auto.publish.maven.url points the listing elsewhere, such as a server on this machine.
        val mavenUrl = System.getProperty("auto.publish.maven.url", AutoPublishPluginKt.MAVEN_URL)
        // The trailing slash requests the module's directory listing, for example the mavenUrl,
        // then the prefix, then "core/" for module "core".
        val url = "$mavenUrl${AutoPublishPluginKt.MODULE_ARTIFACT_PREFIX}${moduleName}/"
        println("getAlreadyPublishVersion url $url")
        val request: Request = Request.Builder().url(url).build()

        // a failed call is tried once more
        val response: Response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: Exception) {

            // If this second attempt also throws, the exception reaches the caller.
            okHttpClient.newCall(request).execute()
        }

        println("----------------")
        return if (response.isSuccessful && response.body != null) {
            // string() reads the whole body once and closes it, so the body is not read again.
            val htmlString = response.body!!.string()
            parseMavenHtml(htmlString)
        } else {
            println("response is not success $response")
            // The response is closed before the early return and before the retry, so its
            // connection is released.
            response.close()
            // A missing module directory returns a FLAG_VERSION_NOT_FOUND version instead of retrying.
            if (response.code == 404) {
                return AutoPublishPluginKt.VersionBeanKt(AutoPublishPluginKt.FLAG_VERSION_NOT_FOUND)
            }
            Thread.sleep(2000)
            // The retry repeats the whole request, with no limit, until a success or a 404.
            getMavenLastVersion(moduleName)
        }
    }

    private fun parseMavenHtml(htmlString: String): AutoPublishPluginKt.VersionBeanKt{

        val document: Document = Jsoup.parse(htmlString)

        val bodyElement = document.body()

        var mainElement: Element? = null
        // Only direct children of body are searched, and the first main element is used.
        for (it in bodyElement.children()) {
            if (it.tagName() == "main") {
                mainElement = it
                break
            }
        }
        if (mainElement == null) {
            throw IllegalArgumentException("cannot find element main")
        }
        println("find element main")
        println("----------------")
        var preElement: Element? = null
        // There is no break here, so when main has several pre children the last one is used.
        mainElement.children().forEach {
            if (it.tagName() == "pre") {
                preElement = it
            }
        }
        if (preElement == null) {
            throw IllegalArgumentException("cannot find element pre")
        }
        println("find element pre")
        println("----------------")
        val versionList = mutableListOf<AutoPublishPluginKt.VersionBeanKt>()
        preElement!!.children().forEach {
            println("class is ${it.className()} normal is ${it.normalName()} tag is ${it.tagName()} node is ${it.nodeName()} title is ${it.attributes()}")
            if (it.attributes().hasKey("title")) {
                // drop the trailing character of the directory title
                val title = it.attributes().get("title").run {
                    // For example, the title "1.2.3/" becomes "1.2.3".
                    substring(0, this.length - 1)
                }
                println("title $title")
                val split = title.split(".")
                if (split.size > 1) {
                    val bigVer = split[0].toIntOrNull()
                    if (bigVer == null || split.size != 3){
                        println("not match version $split")
                        return@forEach
                    }
                    versionList.add(
                        AutoPublishPluginKt.VersionBeanKt(
                            bigVer = bigVer,
                            midVer = split[1].toInt(),
                            smallVer = split[2].toInt(),
                            AutoPublishPluginKt.FLAG_VERSION_MAVEN
                        )
                    )
                }

            } else {
                println("cannot find title in ${it.tagName()}")
            }
        }
        println("----------------")
        println("all version is $versionList")
        println("----------------")
        // No usable version directory returns a FLAG_VERSION_EMPTY version.
        if (versionList.isEmpty()) {
            return AutoPublishPluginKt.VersionBeanKt(AutoPublishPluginKt.FLAG_VERSION_EMPTY)
        }
        // Sorts in ascending order of mergeVersion, so the highest version ends up last.
        versionList.sortWith { o1: AutoPublishPluginKt.VersionBeanKt, o2: AutoPublishPluginKt.VersionBeanKt ->
            when {
                o1.mergeVersion() < o2.mergeVersion() -> {
                    -1
                }

                o1.mergeVersion() == o2.mergeVersion() -> {
                    0
                }

                else -> 1
            }

        }
        return versionList[versionList.size - 1]
    }
}

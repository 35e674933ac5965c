package com.quavitec.auto_publish_plugin

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Gradle task that closes and releases one staging repository. Connection settings are read from
 * project properties when it runs, and the module arrives as JSON in the task description.
 */
open class MavenPushTaskKt : DefaultTask() {

    @Input
    @Optional
    var baseUrl: String? = null

    @Input
    @Optional
    var repositoryUsername: String? = null

    @Input
    @Optional
    var repositoryPassword: String? = null

    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    @Input
    @Optional
    @Option(option = "repository", description = "Specify which staging repository to close and release.")
    var stagingRepository: String? = null
        private set

    private val gson = Gson()


    @TaskAction
    fun closeAndReleaseRepository() {

        println("module ${project.name} task execute time ${simpleDateFormat.format(Date())}")
        println("-----------------")

        // A missing setting throws with its hint and an empty one returns early, so the later !!
        // dereferences run only once all three are present.
        baseUrl = requireProperty("url", "Please set a value for url")
        if (baseUrl.isNullOrEmpty()) {
            return
        }
        println("base url $baseUrl")
        println("-----------------")

        repositoryUsername = requireProperty("ossrhUsername", "Please set a value for repositoryUsername")
        if (repositoryUsername.isNullOrEmpty()) {
            return
        }
        println("repository username $repositoryUsername")
        println("-----------------")

        repositoryPassword = requireProperty("ossrhPassword", "Please set a value for repositoryPassword")
        if (repositoryPassword.isNullOrEmpty()) {
            return
        }
        // Only a mask is printed, never the password value.
        println("repository password ******")
        println("-----------------")

        println("task description $description")

        try {
            // The description must be the JSON form of ModuleBeanKt. A parse error ends in the
            // catch below, which prints a hint and fails the task.
            val moduleBean = gson.fromJson(
                description, AutoPublishPluginKt.ModuleBeanKt::class.java
            )
            val nexus = NexusKt(baseUrl!!, repositoryUsername!!, repositoryPassword!!, stagingRepository, moduleBean)

            // Waits 10 s (1000 * 10 ms) before querying the staging profile.
            Thread.sleep(1000 * 10)
            val executeResult = nexus.closeAndReleaseRepository()
            if (executeResult) {
                println("${moduleBean.moduleName} Execute successful")
            } else {
                throw RuntimeException("${moduleBean.moduleName} Execute failed")
            }
        } catch (e: Exception) {
            println("Task chain execute end, run gradle sync to download last module dependency then run this task again")
            throw e
        }
    }


    // Falls back to the root project's property when the lookup on this project fails
    private fun requireProperty(propertyName: String, errorHint: String): String? {
        return try {
            requireNotNull(project.findProperty(propertyName)).toString()
        } catch (e: Exception) {
            requireNotNull(project.rootProject.findProperty(propertyName)) { errorHint }.toString()
        }
    }

}

/*
 * Gradle task that reads a Nexus base URL, username and password from project properties, falling
 * back to the root project when the module lacks one. It then validates each value and passes
 * them, with an optional staging repository name, to NexusGv to close and release that repository.
 * Each value goes through the same steps in order: module lookup, a non-throwing check, root
 * fallback, then a throwing check.
 */
package com.quavitec.auto_publish_plugin

import java.text.SimpleDateFormat

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

class MavenPushTaskGv extends DefaultTask {

    @Input
    @Optional
    String baseUrl
    @Input
    @Optional
    String repositoryUsername
    @Input
    @Optional
    String repositoryPassword

    /**
     * Used only to stamp the start time in the log; each task instance has its own formatter.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Filled from the --repository command-line option, never from properties, so it may reach
     * NexusGv as null.
     */
    @Option(option = 'repository', description = 'Specify which staging repository to close and release.')
    @Input
    @Optional
    String stagingRepository

    @TaskAction
    void closeAndReleaseRepository() {
        println "module ${project.name} task execute time ${simpleDateFormat.format(new Date())}"
        // findProperty gives null for an absent property, and Groovy turns null.toString() into
        // the text "null", which isMissing treats as missing.
        this.baseUrl = project.findProperty("url").toString()
        if (isMissing(baseUrl, false, null)) {
            println("read base url from root project property")
            this.baseUrl = project.rootProject.findProperty("url").toString()
        }
        println("base url read property ${this.baseUrl}")
        // If the root project also lacks the property, this throws IllegalArgumentException and
        // the task fails before any Nexus call.
        isMissing(baseUrl, true, "Please set a value for nexus.baseUrl")

        this.repositoryUsername = project.findProperty("ossrhUsername").toString()
        if (isMissing(repositoryUsername, false, null)) {
            println("read repository username from root project property")
            this.repositoryUsername = project.rootProject.findProperty("ossrhUsername").toString()
        }
        println("repository username read property ${this.repositoryUsername}")
        isMissing(repositoryUsername, true, "Please set a value for nexus.repositoryUsername")

        this.repositoryPassword = project.findProperty("ossrhPassword").toString()
        if (isMissing(repositoryPassword, false, null)) {
            println("read repository password from root project property")
            this.repositoryPassword = project.rootProject.findProperty("ossrhPassword").toString()
        }
        // Unlike the other two values, the password is never printed.
        println("repository password read property ******")
        isMissing(repositoryPassword, true, "Please set a value for nexus.repositoryPassword")

        NexusGv nexus = new NexusGv(baseUrl, repositoryUsername, repositoryPassword, stagingRepository)

        boolean executeResult = nexus.closeAndReleaseRepository()
        // A false result prints nothing and does not fail the build.
        if (executeResult) {
            println("Execute successful")
        }

    }


    // Returns true when the value is missing (null, empty or the text "null"),
    // or throws with the hint instead when throwException is set.
    static boolean isMissing(String value, boolean throwException, String hint) {
        println("value length ${value?.length()} throw exception ${throwException} hint ${hint}")
        if (value == null || value.length() == 0 || value == "null") {
            println("require null throw exception ${throwException}")
            if (throwException) {
                throw new IllegalArgumentException(hint)
            }
            println("return true")
            return true
        }
        return false
    }
}

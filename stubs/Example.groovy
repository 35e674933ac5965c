/*
 * Stand-in for Gradle, the host that loads the plugin, and for the user's build: it makes a git
 * repository whose last commit changes dependencies_versions.gradle, builds root projects on it with
 * Gradle's in-process ProjectBuilder, gives each module plain tasks named as the Android and
 * publishing chain that the plugin wires, starts StagingServer, applies both plugins by id and runs
 * their task actions (calling the @TaskAction method is Gradle's part). The tests build on the same
 * helpers.
 */
package com.quavitec.auto_publish_plugin

import java.nio.file.Files

import org.eclipse.jgit.api.Git
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

class Example {
    static final String USERNAME = 'deployer'
    static final String PASSWORD = 'secret'
    static final List<String> MODULES = ['core', 'network', 'widget']
    static final List<String> CHAIN = ['clean', 'build', 'androidSourcesJar', 'generatePomFileForReleasePublication',
                                       'signReleasePublication', 'publishReleasePublicationToMavenCentralRepository']
    static final String BEFORE = '''ext.versions = [
    module_core : "1.0.0", // name core
    module_network : "1.0.0", // name network
    module_widget : "1.0.0", // name widget
    gradle_plugin : "7.4.2", // name gradle plugin
]
'''
    // core and network get new versions; widget's line moves with its version unchanged.
    static final String AFTER = '''ext.versions = [
    module_widget : "1.0.0", // name widget
    module_core : "1.0.1", // name core
    module_network : "1.1.0", // name network
    gradle_plugin : "7.4.2", // name gradle plugin
]
'''

    /** A new git repository whose last commit turns dependencies_versions.gradle from before into after. */
    static File gitRepository(String before, String after) {
        File dir = Files.createTempDirectory('auto-publish').toFile()
        Git git = Git.init().setDirectory(dir).call()
        [before, after].each { String text ->
            new File(dir, 'dependencies_versions.gradle').text = text
            git.add().addFilepattern('dependencies_versions.gradle').call()
            git.commit().setMessage('Update versions').setAuthor('example', 'example@localhost')
                    .setCommitter('example', 'example@localhost').setSign(false).call()
        }
        git.close()
        return dir
    }

    /** Root properties as a user's gradle.properties gives them: core has no dependency, widget two. */
    static Map<String, String> properties(StagingServer server, String password = PASSWORD) {
        return [PUBLISH_TO_MAVEN: 'true', ALL_MODULE: MODULES.join(' '), core: '', network: 'core', widget: 'core network',
                url: server.url, ossrhUsername: USERNAME, ossrhPassword: password]
    }

    /** A root project on dir with the given properties and one child project per module. */
    static Project rootProject(File dir, Map<String, String> properties) {
        Project root = ProjectBuilder.builder().withProjectDir(dir).build()
        properties.each { String name, String value -> root.extensions.extraProperties.set(name, value) }
        MODULES.each { String module ->
            Project child = ProjectBuilder.builder().withName(module).withParent(root).build()
            CHAIN.each { child.tasks.create(it) }
        }
        return root
    }

    /** Utils.instance as Kotlin code reads it; from Groovy, Utils.Companion names the class, not the object. */
    static Utils utils() {
        return Utils.getField('Companion').get(null).instance as Utils
    }

    /** What the action prints to System.out while it runs. */
    static String printed(Closure action) {
        PrintStream out = System.out
        ByteArrayOutputStream printed = new ByteArrayOutputStream()
        System.out = new PrintStream(printed, true)
        try {
            action()
        } finally {
            System.out = out
        }
        return printed.toString()
    }

    static void main(String[] args) {
        StagingServer server = new StagingServer(USERNAME, PASSWORD)
                .stage('comquavitec-1001', 'core', '1.0.1').stage('comquavitec-1002', 'network', '1.1.0')
                .publish('core', '1.0.0').publish('network', '1.0.0').publish('widget', '1.0.0')
        System.setProperty('auto.publish.maven.url', server.listingUrl)
        try {
            File dir = gitRepository(BEFORE, AFTER)

            println '==== Kotlin plugin, com.quavitec.auto-publish'
            Project root = rootProject(dir, properties(server))
            root.pluginManager.apply('com.quavitec.auto-publish')
            Task autoPublish = root.tasks.getByName('autoPublish')
            MavenPushTaskKt moduleTask = autoPublish.dependsOn.find { it instanceof MavenPushTaskKt } as MavenPushTaskKt
            println "==== task ${autoPublish.name} depends on '${moduleTask.name}'"
            println "==== '${moduleTask.name}' (${moduleTask.description}) depends on ${moduleTask.dependsOn*.path}"
            moduleTask.closeAndReleaseRepository()
            println "==== comquavitec-1001 is now ${server.typeOf('comquavitec-1001') ?: 'released and dropped'}"
            println "==== core in the listing: ${utils().getMavenLastVersion('core').mergeVersionStr()}"

            println '==== Groovy plugin, com.quavitec.auto-publish-gv'
            Project rootGv = rootProject(dir, properties(server))
            rootGv.pluginManager.apply('com.quavitec.auto-publish-gv')
            MavenPushTaskGv autoPublishGv = rootGv.tasks.getByName('autoPublish') as MavenPushTaskGv
            autoPublishGv.stagingRepository = 'comquavitec-1002' // --repository comquavitec-1002
            autoPublishGv.closeAndReleaseRepository()
            println "==== comquavitec-1002 is now ${server.typeOf('comquavitec-1002') ?: 'released and dropped'}"
            println "==== network in the listing: ${utils().getMavenLastVersion('network').mergeVersionStr()}"
        } finally {
            server.stop()
        }
        System.exit(0)
    }
}

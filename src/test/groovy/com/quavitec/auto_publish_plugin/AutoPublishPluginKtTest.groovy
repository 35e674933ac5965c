/*
 * Covers the Kotlin plugin, id com.quavitec.auto-publish, whose work starts from the git diff of
 * the version file. The tests check several things: which module task autoPublish depends on, what
 * that task depends on, when no task is added, how diff lines are parsed, and that the module task
 * closes and releases its staged repository without printing credentials. Each test gets its own
 * server with core and network already listed at 1.0.0.
 */
package com.quavitec.auto_publish_plugin

import okhttp3.Credentials
import org.gradle.api.Project
import org.gradle.api.Task
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class AutoPublishPluginKtTest {
    StagingServer server
    File dir = Example.gitRepository(Example.BEFORE, Example.AFTER)

    @BeforeEach
    void start() {
        // Both start listed at 1.0.0, below the 1.0.1 and 1.1.0 in the diff, so both count as not
        // yet published.
        server = new StagingServer(Example.USERNAME, Example.PASSWORD).publish('core', '1.0.0').publish('network', '1.0.0')
        System.setProperty('auto.publish.maven.url', server.listingUrl)
    }

    @AfterEach
    void stop() {
        server.stop()
    }

    private Project apply(Map<String, String> properties) {
        Project root = Example.rootProject(dir, properties)
        root.pluginManager.apply('com.quavitec.auto-publish')
        return root
    }

    private static MavenPushTaskKt moduleTask(Project root) {
        // The module task is found by type among autoPublish's dependencies, not by name.
        return root.tasks.getByName('autoPublish').dependsOn.find { it instanceof MavenPushTaskKt } as MavenPushTaskKt
    }

    @Test
    void wiresTheChangedModuleOfLowestLevel() {
        // network depends on nothing here, so it comes before core
        Project root = apply(Example.properties(server) + [core: 'network widget', network: ''])
        MavenPushTaskKt task = moduleTask(root)
        // The task name joins the module name with its new version.
        assertEquals('autoPublish network 1.1.0', task.name)
        // The description holds the module bean as JSON, so it can be read back into ModuleBeanKt.
        assertEquals('network', new com.google.gson.Gson().fromJson(task.description, AutoPublishPluginKt.ModuleBeanKt).moduleName)
        Project network = root.findProject('network')
        // The module task depends only on the last step of the publishing chain.
        assertEquals([network.tasks.getByName('publishReleasePublicationToMavenCentralRepository')] as Set, task.dependsOn)
        // In the chosen module, build is made to depend on clean.
        assertTrue(network.tasks.getByName('build').dependsOn.contains(network.tasks.getByName('clean')))
    }

    @Test
    void skipsAModuleWhoseVersionIsAlreadyPublished() {
        // With default properties network depends on core, so core would be picked. Listing core
        // 1.0.1 marks its new version as published, which leaves network.
        server.publish('core', '1.0.1')
        assertEquals('autoPublish network 1.1.0', moduleTask(apply(Example.properties(server))).name)
    }

    @Test
    void publishToMavenMissingOrFalseAddsNoTask() {
        Map<String, String> properties = Example.properties(server)
        properties.remove('PUBLISH_TO_MAVEN')
        assertNull(apply(properties).tasks.findByName('autoPublish'))
        // Both a missing PUBLISH_TO_MAVEN and the value 'False' leave autoPublish unregistered.
        assertNull(apply(properties + [PUBLISH_TO_MAVEN: 'False']).tasks.findByName('autoPublish'))
    }

    @Test
    void convertModuleReadsOnlyModuleLinesWithNameAndAnXyzVersion() {
        AutoPublishPluginKt plugin = new AutoPublishPluginKt()
        // Of these four lines only the added core line comes back: the removed line is skipped,
        // and the network line has no name comment.
        List<AutoPublishPluginKt.ModuleBeanKt> modules = plugin.convertModule('''\
-    module_core : "1.0.0", // name core
+    module_core : "1.0.1", // name core
+    module_gradle_plugin : "1.0.0", // name plugin
+    module_network : "1.1.0",
''')
        assertEquals(['core'], modules*.moduleName)
        assertEquals('1.0.1', modules[0].moduleVersion.mergeVersionStr())
        // A two-part version throws IndexOutOfBoundsException and a non-numeric part throws
        // NumberFormatException; convertModule catches neither.
        assertThrows(IndexOutOfBoundsException) { plugin.convertModule('+    module_core : "1.0", // name core') }
        assertThrows(NumberFormatException) { plugin.convertModule('+    module_core : "1.0.x", // name core') }
    }

    @Test
    void moduleTaskClosesAndReleasesItsRepository() {
        server.stage('comquavitec-1001', 'core', '1.0.1')
        // Output is captured during the whole close and release so it can be searched for
        // credentials.
        String printed = Example.printed { moduleTask(apply(Example.properties(server))).closeAndReleaseRepository() }
        assertNull(server.typeOf('comquavitec-1001'))
        assertEquals('1.0.1', Example.utils().getMavenLastVersion('core').mergeVersionStr())
        // The Basic header value must not appear in the logged HTTP traffic.
        assertFalse(printed.contains(Credentials.basic(Example.USERNAME, Example.PASSWORD)))
    }

    @Test
    void moduleTaskFailsOnAWrongPasswordOrAMissingUrl() {
        server.stage('comquavitec-1001', 'core', '1.0.1')
        assertThrows(IOException) { moduleTask(apply(Example.properties(server, 'wrong'))).closeAndReleaseRepository() }
        // After the 401 the repository is still open, so nothing was closed.
        assertEquals('open', server.typeOf('comquavitec-1001'))
        Map<String, String> properties = Example.properties(server)
        properties.remove('url')
        // The Kotlin plugin names the property as url in its message, unlike the Groovy plugin.
        Exception noUrl = assertThrows(IllegalArgumentException) { moduleTask(apply(properties)).closeAndReleaseRepository() }
        assertEquals('Please set a value for url', noUrl.message)
    }
}

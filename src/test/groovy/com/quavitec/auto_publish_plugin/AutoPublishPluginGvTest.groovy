/*
 * Exercises the Groovy plugin, id com.quavitec.auto-publish-gv, against a fresh StagingServer for
 * each test. Each test builds a root project on a git repository whose last commit changes the
 * version file, applies the plugin and takes its autoPublish task as MavenPushTaskGv. The server's
 * listing URL is set as a system property before each test so version lookups reach it. The server
 * is stopped afterwards.
 */
package com.quavitec.auto_publish_plugin

import org.gradle.api.Project
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class AutoPublishPluginGvTest {
    StagingServer server
    File dir = Example.gitRepository(Example.BEFORE, Example.AFTER)

    @BeforeEach
    void start() {
        server = new StagingServer(Example.USERNAME, Example.PASSWORD)
        System.setProperty('auto.publish.maven.url', server.listingUrl)
    }

    @AfterEach
    void stop() {
        server.stop()
    }

    private MavenPushTaskGv autoPublish(Map<String, String> properties) {
        Project root = Example.rootProject(dir, properties)
        root.pluginManager.apply('com.quavitec.auto-publish-gv')
        return root.tasks.getByName('autoPublish') as MavenPushTaskGv
    }

    @Test
    void registersAutoPublishAndPrintsModulesSortedByLevel() {
        String printed = Example.printed {
            assertEquals('auto-publish', autoPublish(Example.properties(server) + [core: 'network widget', network: '']).group)
        }
        // Takes the first line after the "change of module sort list" marker, which holds the
        // sorted module list.
        String sorted = printed.split('change of module sort list\n')[1].readLines()[0]
        // Core is given a dependency on "network widget" and network none, so network must sort
        // ahead of core.
        assertTrue(sorted.indexOf("'network'") < sorted.indexOf("'core'"), sorted)
        // a changed module left out of ALL_MODULE keeps level 0
        assertEquals('autoPublish', autoPublish(Example.properties(server) + [ALL_MODULE: 'core widget']).name)
    }

    @Test
    void closesAndReleasesTheRepositoryGivenByOption() {
        server.stage('comquavitec-1001', 'core', '1.0.1').stage('comquavitec-1002', 'network', '1.1.0')
        MavenPushTaskGv task = autoPublish(Example.properties(server))
        // Naming the id restricts the search to it, so 1002 is released even though 1001 comes
        // first in the server's list.
        task.stagingRepository = 'comquavitec-1002'
        task.closeAndReleaseRepository()
        // A null type means the server dropped the repository after releasing it.
        assertNull(server.typeOf('comquavitec-1002'))
        assertEquals('open', server.typeOf('comquavitec-1001'))
        assertEquals('1.1.0', Example.utils().getMavenLastVersion('network').mergeVersionStr())
    }

    @Test
    void failsOnARepositoryNotOpenAWrongPasswordOrAMissingUrl() {
        server.stage('comquavitec-1001', 'core', '1.0.1', 'closed')
        Exception notOpen = assertThrows(IllegalArgumentException) { autoPublish(Example.properties(server)).closeAndReleaseRepository() }
        assertTrue(notOpen.message.contains("type 'closed' and not 'open'"), notOpen.message)
        // The password 'wrong' makes the server answer 401, which surfaces as an IOException whose
        // message holds the server's error text.
        Exception unauthorized = assertThrows(IOException) { autoPublish(Example.properties(server, 'wrong')).closeAndReleaseRepository() }
        assertTrue(unauthorized.message.contains('Unauthorized'), unauthorized.message)
        Map<String, String> properties = Example.properties(server)
        // Without url, the Groovy plugin fails with a message naming nexus.baseUrl.
        properties.remove('url')
        Exception noUrl = assertThrows(IllegalArgumentException) { autoPublish(properties).closeAndReleaseRepository() }
        assertEquals('Please set a value for nexus.baseUrl', noUrl.message)
    }
}

/*
 * Checks getMavenLastVersion against the listing. Core, listed with 1.0.0, 1.2.0 and 1.1.5, gives
 * 1.2.0 with the Maven flag. Widget, absent from the listing, gives the not-found flag. Network,
 * staged but never published, has an empty listing and gives the empty flag.
 */
package com.quavitec.auto_publish_plugin

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals

class UtilsTest {
    @Test
    void lastVersionIsTheHighestListedOrAFlagForAMissingOrEmptyListing() {
        StagingServer server = new StagingServer(Example.USERNAME, Example.PASSWORD)
                .publish('core', '1.0.0').publish('core', '1.2.0').publish('core', '1.1.5')
                .stage('comquavitec-1002', 'network', '1.0.0')
        System.setProperty('auto.publish.maven.url', server.listingUrl)
        try {
            AutoPublishPluginKt.VersionBeanKt last = Example.utils().getMavenLastVersion('core')
            assertEquals(['1.2.0', AutoPublishPluginKt.FLAG_VERSION_MAVEN], [last.mergeVersionStr(), last.flag])
            assertEquals(AutoPublishPluginKt.FLAG_VERSION_NOT_FOUND, Example.utils().getMavenLastVersion('widget').flag)
            assertEquals(AutoPublishPluginKt.FLAG_VERSION_EMPTY, Example.utils().getMavenLastVersion('network').flag)
        } finally {
            server.stop()
        }
    }
}

package com.quavitec.auto_publish_plugin

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test

class HostTest {
    @Test
    void host() {
        Project root = ProjectBuilder.builder().build()
        Project child = ProjectBuilder.builder().withName('core').withParent(root).build()
        child.tasks.register('clean')
        println root.getTasksByName('clean', true)
    }
}

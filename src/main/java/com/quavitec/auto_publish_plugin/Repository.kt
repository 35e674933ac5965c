/*
 * Gson target for one staging repository's id, type and transitioning flag.
 */
package com.quavitec.auto_publish_plugin

data class RepositoryKt(
    val repositoryId: String,
    val transitioning: Boolean,
    val type: String,
)

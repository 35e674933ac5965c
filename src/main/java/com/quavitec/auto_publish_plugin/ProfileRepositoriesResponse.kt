/*
 * Gson target for the profile repository list, which is held under data.
 */
package com.quavitec.auto_publish_plugin

data class ProfileRepositoriesResponseKt(
    val data: List<RepositoryKt>,
)

/*
 * Holds the staged repository ids to transition, plus an optional auto-drop flag that defaults to
 * null.
 */
package com.quavitec.auto_publish_plugin

data class TransitionRepositoryInputDataKt(
    val stagedRepositoryIds: List<String>,
    val autoDropAfterRelease: Boolean? = null,
)

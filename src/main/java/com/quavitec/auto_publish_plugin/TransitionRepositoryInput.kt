/*
 * Wraps the transition request data so it sits under a single data field.
 */
package com.quavitec.auto_publish_plugin

data class TransitionRepositoryInputKt(val data: TransitionRepositoryInputDataKt)

/*
 * Wraps the transition payload under a data field for bulk requests.
 */
package com.quavitec.auto_publish_plugin

class TransitionRepositoryInputGv {
    TransitionRepositoryInputDataGv data

    TransitionRepositoryInputGv(TransitionRepositoryInputDataGv data) {
        this.data = data
    }
}

/*
 * Payload naming the staged repositories to transition; the optional auto-drop flag is null when
 * the second argument is omitted.
 */
package com.quavitec.auto_publish_plugin

class TransitionRepositoryInputDataGv {
    List<String> stagedRepositoryIds
    Boolean autoDropAfterRelease

    TransitionRepositoryInputDataGv(List<String> stagedRepositoryIds, Boolean autoDropAfterRelease = null) {
        this.stagedRepositoryIds = stagedRepositoryIds
        this.autoDropAfterRelease = autoDropAfterRelease
    }
}

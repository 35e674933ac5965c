/*
 * Describes one staging repository by id, type and transitioning state.
 */
package com.quavitec.auto_publish_plugin

class RepositoryGv {
    String repositoryId
    Boolean transitioning
    String type
}

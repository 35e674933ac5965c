/*
 * Holds the repository list that the profile repositories request returns.
 */
package com.quavitec.auto_publish_plugin

class ProfileRepositoriesResponseGv {
    List<RepositoryGv> data
}

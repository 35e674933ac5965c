/*
 * Keeps only tree entries named dependencies_versions.gradle and rejects a null walker. It does
 * not descend into subtrees, and since it holds no state, clone returns the same instance.
 */
package com.quavitec.auto_publish_plugin

import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.TreeFilter

class VersionFileTreeFilterKt : TreeFilter() {
    override fun include(walker: TreeWalk?): Boolean {
        return if (walker?.nameString == "dependencies_versions.gradle") {
            true
        } else {
            false
        }
    }

    override fun shouldBeRecursive(): Boolean {
        return false
    }

    override fun clone(): TreeFilter {
        return this
    }
}

/*
 * JGit tree filter used during a TreeWalk to select the entry for the dependency versions file by
 * name, keeping no state between entries.
 */
package com.quavitec.auto_publish_plugin

import org.eclipse.jgit.errors.IncorrectObjectTypeException
import org.eclipse.jgit.errors.MissingObjectException
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.TreeFilter

/**
 * Tree filter that only includes entries named "dependencies_versions.gradle", without recursing into subtrees.
 */
class VersionFileTreeFilterGv extends TreeFilter {

    @Override
    boolean include(TreeWalk walker) throws MissingObjectException, IncorrectObjectTypeException, IOException {
        // nameString is the current entry's own name, not its path, and Groovy's == compares the
        // strings by value, so only an exact, case-sensitive match passes.
        if (walker.nameString == "dependencies_versions.gradle") {
            return true
        } else {
            return false
        }
    }

    @Override
    boolean shouldBeRecursive() {
        // False leaves recursion to the walk's own setting, and because subtree entries also go
        // through include, a directory is entered only if it has the same name.
        return false
    }

    @Override
    TreeFilter clone() {
        // Returning the same instance works because the filter holds no fields.
        return this
    }
}

/*
 * A Gradle plugin that registers an autoPublish task of type MavenPushTaskGv and then, while the
 * project is being configured, works out which modules changed in the last commit. getGitCommit
 * produces the diff text between HEAD~1 and HEAD, restricted by VersionFileTreeFilterGv.
 * convertModule parses that text into ModuleBeanGv entries. getModuleDependency turns root project
 * properties into a dependency level per module name. apply joins the two by module name, sorts
 * the changed modules by level and prints them, then dumps the task layout of the 'widget' project
 * to the console.
 */
package com.quavitec.auto_publish_plugin

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.ObjectReader
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer

class AutoPublishPluginGv implements Plugin<Project> {

    @Override
    void apply(Project project) {
        println "----------------"
        println "AutoPublishPluginGv"

        // The task is registered before any diff work, so it exists even when apply returns early
        // because no module changed.
        Task autoPublishTask = project.task(type: MavenPushTaskGv, group: 'auto-publish', 'autoPublish')
        println "----------------"
        String versionDiff = getGitCommit(project)
        println "version diff\n$versionDiff"
        println "----------------"

        List<ModuleBeanGv> addModuleList = convertModule(versionDiff)
        if (addModuleList.size() == 0) {
            println "nothing change of module"
            return
        }
        println "change of module list\n$addModuleList"
        println "----------------"

        Map<String, ModuleDependencyGv> moduleDependencyMap = getModuleDependency(project)
        println "module dependency list $moduleDependencyMap"
        println "----------------"

        for (ModuleBeanGv moduleBean : addModuleList) {
            // A changed module missing from the dependency map keeps level 0 and so sorts first.
            moduleBean.level = moduleDependencyMap.get(moduleBean.moduleName)?.level ?: 0
        }

        // The list is sorted in place by ascending level, so a module with no declared
        // dependencies (level 1) comes before one with two dependencies (level 3). Equal levels
        // compare as 0.
        addModuleList.sort(new Comparator<ModuleBeanGv>() {
            @Override
            int compare(ModuleBeanGv o1, ModuleBeanGv o2) {
                if (o1.level < o2.level) {
                    return -1
                } else if (o1.level == o2.level) {
                    return 0
                } else {
                    return 1
                }
            }
        })

        println "change of module sort list\n$addModuleList"
        println "----------------"

        // This is a diagnostic pass over every project in the build; only the project named
        // 'widget' has its tasks printed.
        Set<Project> allProjects = project.rootProject.allprojects
        for (Project buildProject : allProjects) {
            println "project " + buildProject.name
            if (buildProject.name.equals('widget')) {
                TaskContainer taskContainer = buildProject.tasks
                taskContainer.findAll {
                    println "find all task " + it.name
                }
                List<Task> taskList = taskContainer.toList()
                for (Task task : taskList) {
                    println "task list " + task.name
                }

                // With true, getAllTasks gathers the tasks of this project and its subprojects,
                // keyed by the project that owns them.
                Map<Project, Set<Task>> projectSetMap = buildProject.getAllTasks(true)
                println "project set map size " + projectSetMap.size()
                for (Project ownerProject : projectSetMap.keySet()) {
                    println "project2 name " + ownerProject.name
                    Set<Task> taskSet = projectSetMap.get(ownerProject)
                    for (Task task : taskSet) {
                        println "project " + ownerProject.name + " task " + task.name
                    }
                }

                // This is a recursive lookup of 'build' tasks; each dependsOn entry is printed
                // with its runtime class, since entries can be names, tasks or other objects.
                Set<Task> taskSet = buildProject.getTasksByName('build', true)
                for (Task task : taskSet) {
                    println "task " + task.name
                    for (Object obj : task.dependsOn) {
                        println "obj " + obj + " " + obj.class.name
                    }
                }
            }
        }
    }

    // Diff of the version files between HEAD~1 and HEAD
    static String getGitCommit(Project project) {
        Git git = Git.open(project.rootProject.projectDir)
        Repository repository = git.repository
        ObjectReader reader = repository.newObjectReader()
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()
        try {
            CanonicalTreeParser newTreeParser = new CanonicalTreeParser()
            // HEAD is the new side of the comparison and its parent is the old side, so the diff
            // shows exactly what the latest commit changed.
            ObjectId newTree = repository.resolve("HEAD^{tree}")
            newTreeParser.reset(reader, newTree)

            CanonicalTreeParser oldTreeParser = new CanonicalTreeParser()
            ObjectId oldTree = repository.resolve("HEAD~1^{tree}")
            oldTreeParser.reset(reader, oldTree)

            // The diff is written as patch text into the in-memory buffer, which convertModule
            // later parses line by line.
            git.diff().setOldTree(oldTreeParser).setNewTree(newTreeParser).setPathFilter(new VersionFileTreeFilterGv()).setOutputStream(byteArrayOutputStream).call()
        } finally {
            reader.close()
            git.close()
        }

        byteArrayOutputStream.flush()
        return byteArrayOutputStream.toString()
    }

    /**
     * Only lines starting with '-' or '+' that contain 'module_' and 'name' and do not contain
     * 'plugin' are parsed. Each one becomes a deleted or an added ModuleBeanGv.
     */
    List<ModuleBeanGv> convertModule(String versionDiff) {
        String[] split = versionDiff.split('\n')
        int deleteCount = 0
        int addCount = 0
        List<ModuleBeanGv> deleteModuleList = new ArrayList<>()
        List<ModuleBeanGv> addModuleList = new ArrayList<>()
        boolean deleteLine = false
        for (String line : split) {
            // only removed or added lines naming a module entry
            if ((line.startsWith('-') || line.startsWith('+')) && line.contains('module_') && !line.contains('plugin') && line.contains('name')) {
                if (line.startsWith('-')) {
                    deleteCount += 1
                    deleteLine = true
                }
                if (line.startsWith("+")) {
                    addCount += 1
                    deleteLine = false
                }

                println "line $line"

                // Tokens are split on single spaces, and empty tokens and lone ':' tokens are
                // dropped. The diff sign is therefore expected to stand alone as token 0.
                String[] lineSplit = line.split(' ')
                List<String> filterList = new ArrayList<>()
                for (String str : lineSplit) {
                    if (!str.trim().isEmpty() && !str.equals(':')) {
                        filterList.add(str)
                    }
                }

                String moduleName = ''
                String moduleVersion = ''
                for (int i = 0; i < filterList.size(); i++) {
                    String str = filterList.get(i)
                    // Token 1 gives the name as its second '_'-separated part, so 'module_home'
                    // yields 'home'. Token 2 loses its first character and last two, so "'1.2.0',"
                    // yields 1.2.0.
                    if (i == 1) {
                        moduleName = str.split('_')[1]
                    } else if (i == 2) {
                        moduleVersion = str.substring(1, str.length() - 2)
                    }
                }

                if (deleteLine) {
                    deleteModuleList.add(new ModuleBeanGv(moduleName, moduleVersion))
                } else {
                    addModuleList.add(new ModuleBeanGv(moduleName, moduleVersion))
                }
            }
        }

        // Both passes compare entries by module name only, through ModuleBeanGv.equals. An index
        // that runs past the end of the other list means no match was found, so the module was
        // only added, or only removed.
        List<ModuleBeanGv> currentAddModuleList = new ArrayList<>()
        List<ModuleBeanGv> currentDeleteModuleList = new ArrayList<>()
        for (ModuleBeanGv addBean : addModuleList) {
            int index = 0
            for (ModuleBeanGv deleteBean : deleteModuleList) {
                if (addBean.equals(deleteBean)) break
                index = index + 1
            }
            if (index > deleteModuleList.size() - 1) {
                currentAddModuleList.add(addBean)
            }
        }

        for (ModuleBeanGv deleteBean : deleteModuleList) {
            int index = 0
            for (ModuleBeanGv addBean : addModuleList) {
                if (addBean.equals(deleteBean)) break
                index = index + 1
            }
            if (index > addModuleList.size() - 1) {
                currentDeleteModuleList.add(deleteBean)
            }
        }

        // The add-only and delete-only lists are used just for this message; equal counts are
        // reported as an unchanged module count.
        if (addCount == deleteCount) {
            println "module count same as last version"
        } else {
            println "module count changed here is modify list \nadd $currentAddModuleList \ndelete $currentDeleteModuleList"
        }

        // All added lines are returned, including modules whose version changed but whose name
        // also appears on a removed line.
        return addModuleList
    }

    /**
     * ALL_MODULE is read as a space-separated list of module names, and each name is itself a root
     * property listing that module's dependencies, separated by spaces. The level is the
     * dependency count plus one. For example, 'base net' gives level 3 and an empty value gives
     * level 1. Names without a property are skipped with a message.
     */
    Map<String, ModuleDependencyGv> getModuleDependency(Project project) {
        String allModule = project.rootProject.findProperty("ALL_MODULE").toString()
        String[] allModuleSplit = allModule.split(" ")

        Map<String, ModuleDependencyGv> map = new HashMap<>()
        for (String module : allModuleSplit) {
            if (project.rootProject.hasProperty(module)) {
                String dependency = project.rootProject.findProperty(module).toString()
                ModuleDependencyGv moduleDependency = new ModuleDependencyGv()
                moduleDependency.moduleName = module
                if (dependency.trim().isEmpty()) {
                    moduleDependency.level = 1
                } else {
                    String[] dependencySplit = dependency.split(' ')
                    for (String str : dependencySplit) {
                        moduleDependency.dependencyList.add(str)
                    }
                    // Consecutive spaces produce empty entries that are still added to the list
                    // and counted toward the level.
                    moduleDependency.level = dependencySplit.size() + 1
                }
                map.put(module, moduleDependency)
            } else {
                println "don't have property $module"
            }
        }

        return map
    }

    /**
     * This holds one parsed diff entry. Equality looks only at moduleName, so an old and a new
     * version of the same module compare equal.
     */
    class ModuleBeanGv {
        String moduleName
        String moduleVersion
        /**
         * The level stays 0 until apply copies it from the dependency map; the sort relies on it.
         */
        int level = 0

        ModuleBeanGv(String moduleName, String moduleVersion) {
            this.moduleName = moduleName
            this.moduleVersion = moduleVersion
        }

        @Override
        boolean equals(Object obj) {
            if (obj instanceof ModuleBeanGv) {
                return moduleName == obj.moduleName
            }
            return false
        }

        @Override
        String toString() {
            return "ModuleBeanGv{" +
                    "moduleName='" + moduleName + '\'' +
                    ", moduleVersion='" + moduleVersion + '\'' +
                    ", level=" + level +
                    '}'
        }
    }

    /**
     * This holds one module's parsed dependency property, and apply reads only the level from it.
     */
    class ModuleDependencyGv {
        String moduleName = ''
        List<String> dependencyList = new ArrayList<>()
        int level = 0

        @Override
        String toString() {
            return "ModuleDependencyGv{" +
                    "moduleName='" + moduleName + '\'' +
                    ", dependencyList=" + dependencyList +
                    ", level=" + level +
                    '}'
        }
    }
}

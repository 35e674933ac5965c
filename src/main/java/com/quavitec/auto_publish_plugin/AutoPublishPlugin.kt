/*
 * Gradle plugin that, when the PUBLISH_TO_MAVEN property is a String other than "false", registers
 * an aggregate autoPublish task and hooks one module's release chain beneath it. apply drives the
 * flow in order: getGitCommit diffs the tree of HEAD~1 against HEAD through
 * VersionFileTreeFilterKt, and convertModule parses the added lines into ModuleBeanKt entries.
 * getModuleDependency then turns root-project properties into levels, and the entries are sorted
 * by level. handleModule compares each entry with Utils.instance.getMavenLastVersion and, for the
 * first one that differs and isn't EMPTY, chains that module's six publishing tasks under a new
 * per-module task.
 */
package com.quavitec.auto_publish_plugin

import com.google.gson.Gson
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import java.io.ByteArrayOutputStream

class AutoPublishPluginKt : Plugin<Project> {

    companion object {
        const val MAVEN_URL = "https://repo1.maven.org/maven2/io/github/sampleuser/"
        const val MODULE_ARTIFACT_PREFIX = "fast-android-"
        const val MAVEN_HTML_ELEMENT_MAIN = "main"
        const val MAVEN_HTML_ELEMENT_PRE = "pre"
        const val MAVEN_HTML_TITLE = "title"

        /**
         * Tags for where a VersionBeanKt's numbers came from: convertModule marks parsed versions
         * LOCAL and handleModule skips on EMPTY, while equals and mergeVersion ignore the tag.
         */
        const val FLAG_VERSION_LOCAL = 1
        const val FLAG_VERSION_MAVEN = 2
        const val FLAG_VERSION_NOT_FOUND = 3
        const val FLAG_VERSION_EMPTY = 4
    }

    /**
     * Serialises each ModuleBeanKt into the description of its per-module task in handleModule.
     */
    private val gson = Gson()

    override fun apply(project: Project) {
        println("----------------")
        // A missing or non-String value, or "false" in any letter case such as "FALSE", stops the
        // plugin before any task exists; any other string, even "no", goes on.
        val property = project.findProperty("PUBLISH_TO_MAVEN")
        if (property == null) {
            println("Can not get PUBLISH_TO_MAVEN")
            return
        }
        if (property !is String) {
            println("Property is not String")
            return
        }

        println("Publish To Maven $property")
        val publishTag = property.lowercase()
        if (publishTag == "false") {
            println("Not publish now")
            return
        }

        println("----------------")
        println("AutoPublishPluginKt ${project.name}")
        // The aggregate task is created before the diff is read, so it stays registered with no
        // dependencies when the empty-diff return below fires.
        val taskPublish = project.task(createTaskMapOptions("自动打包发布模块插件"), "autoPublish")
        println("----------------")

        // 获取两次提交的差异化
        val versionDiff = getGitCommit(project)
        println("version diff\n$versionDiff")
        println("----------------")

        // 转换变化的模块，增加或者减少
        var moduleDiff = convertModule(versionDiff)
        if (moduleDiff.isEmpty()) {
            println("nothing change of module")
            return
        }
        println("change of module list\n$moduleDiff")
        println("----------------")

        // 获取模块中对应的依赖列表信息
        val map = getModuleDependency(project)
        println("module dependency list $map")
        println("----------------")

        // 保存模块级别
        moduleDiff.forEach {
            // Modules missing from the dependency map keep level 0 and so sort ahead of every
            // listed module, whose levels start at 1.
            if (map[it.moduleName] == null) {
                println("check out module dependency in property name is ${it.moduleName}")
            } else {
                val module = map[it.moduleName]!!
                it.level = module.level
            }
        }

        // 排序
        // Sorting returns a new list, so the result is assigned back.
        moduleDiff = moduleDiff.sortedBy { it.level }

        // sortedBy is stable, so modules sharing a level keep their order from the diff.
        println("change of module sort list\n$moduleDiff")
        println("----------------")

        // The loop stops at the first module that gets wired, so one configuration publishes at
        // most one module; modules that are EMPTY on Maven or already at the local version are
        // passed over.
        for (bean in moduleDiff) {
            val result = handleModule(taskPublish, project, bean)
            if (result) {
                break
            }
        }
    }

    private fun handleModule(taskPublish: Task, project: Project, bean: ModuleBeanKt): Boolean {
        // Returns false without touching tasks on EMPTY or on equal merged numbers, e.g. local
        // 1.2.3 against Maven 1.2.3; only equality is checked, so any other Maven version leads on
        // to publishing.
        val lastVersion = Utils.instance.getMavenLastVersion(bean.moduleName)
        println("module bean $bean version bean $lastVersion")
        if (lastVersion.flag == FLAG_VERSION_EMPTY) {
            println("module bean $bean empty in maven html")
            return false
        }
        if (lastVersion.mergeVersion() == bean.moduleVersion.mergeVersion()) {
            println("module bean $bean current version is last")
            return false
        }

        // Each lookup throws through getAssignNameTask unless exactly one task of that name
        // exists, and such an exception leaves apply before the per-module task is created.
        val taskClean = getAssignNameTask(project, bean.moduleName, "clean")
        val taskBuild = getAssignNameTask(project, bean.moduleName, "build")
        val taskAndroidSourcesJar = getAssignNameTask(project, bean.moduleName, "androidSourcesJar")
        val taskGeneratePomFileForReleasePublication = getAssignNameTask(
            project,
            bean.moduleName,
            "generatePomFileForReleasePublication"
        )
        val taskSignReleasePublication = getAssignNameTask(project, bean.moduleName, "signReleasePublication")
        val publishReleasePublicationToMavenCentralRepository =
            getAssignNameTask(project, bean.moduleName, "publishReleasePublicationToMavenCentralRepository")

        // 构建clean
        // build
        // androidSourcesJar
        // generatePomFileForReleasePublication
        // signReleasePublication
        // publishReleasePublicationToMavenCentralRepository
        taskBuild.dependsOn(taskClean)
        // Each link pairs dependsOn with mustRunAfter on the previous step, so requesting the
        // Maven Central publish task pulls in clean, build, androidSourcesJar, POM generation and
        // signing in that order.
        taskBuild.mustRunAfter(taskClean)
        taskAndroidSourcesJar.dependsOn(taskBuild)
        taskAndroidSourcesJar.mustRunAfter(taskBuild)
        taskGeneratePomFileForReleasePublication.dependsOn(taskAndroidSourcesJar)
        taskGeneratePomFileForReleasePublication.mustRunAfter(taskAndroidSourcesJar)
        taskSignReleasePublication.dependsOn(taskGeneratePomFileForReleasePublication)
        taskSignReleasePublication.mustRunAfter(taskGeneratePomFileForReleasePublication)
        publishReleasePublicationToMavenCentralRepository.dependsOn(taskSignReleasePublication)
        publishReleasePublicationToMavenCentralRepository.mustRunAfter(taskSignReleasePublication)

        // The type and group come from createTaskMapOptions, so each per-module task is a
        // MavenPushTaskKt in auto-publish whose description is the bean's JSON.
        val taskOptions = createTaskMapOptions(gson.toJson(bean))
        var task: Task? = null
        try {
            // Task names follow the pattern "autoPublish home 1.2.3" for a module home at version
            // 1.2.3.
            task = project.task(
                taskOptions,
                "autoPublish ${bean.moduleName} ${bean.moduleVersion.mergeVersionStr()}"
            )
        } catch (e: Exception) {
            e.printStackTrace()
            println("exception $e")
            // Only a name clash is retried, with Gradle's overwrite option replacing the existing
            // task; any other failure leaves task null and the require below throws
            // IllegalArgumentException naming the module.
            if (e.message?.contains("with that name already exists") == true) {
                println("Task ${bean.moduleName} already exists, now overwrite")
                taskOptions["overwrite"] = true
                task = project.task(
                    taskOptions,
                    "autoPublish ${bean.moduleName} ${bean.moduleVersion.mergeVersionStr()}"
                )
            }
        }

        // The per-module task sits at the end of the chain, after the Maven Central publish task.
        task?.dependsOn(publishReleasePublicationToMavenCentralRepository)
        task?.mustRunAfter(publishReleasePublicationToMavenCentralRepository)

        require(task != null) { "Please check ${bean.moduleName} task" }

        // Running autoPublish therefore runs the whole chain for this one module.
        taskPublish.dependsOn(task)
        taskPublish.mustRunAfter(task)
        return true
    }


    private fun createTaskMapOptions(description: String): HashMap<String, Any> {
        // Gradle reads type, description and group from this map; the returned HashMap is mutable
        // so handleModule can add overwrite.
        return hashMapOf<String, Any>(
            "type" to MavenPushTaskKt::class.java,
            "description" to description,
            "group" to "auto-publish"
        )
    }


    /**
     * 查找模块中指定名称的唯一任务
     */
    private fun getAssignNameTask(project: Project, moduleName: String, assignTaskName: String): Task {
        println("getAssignNameTask project ${project.name} module $moduleName task $assignTaskName")
        val findTaskList = mutableListOf<Task>()

        // The bare module name is resolved against the root project, and a null result throws
        // instead of using the current project.
        val findProject = project.rootProject.findProject(moduleName)
        if (findProject == null) {
            throw IllegalArgumentException("not find module $moduleName in project $project")
        }
        // With recursive set to true the search also covers the module's subprojects, so a
        // same-named task in a child project makes the count exceed one and throws.
        val taskArray = findProject.getTasksByName(assignTaskName, true)

        findTaskList.addAll(taskArray.toList())

        if (findTaskList.isEmpty()) {
            throw IllegalArgumentException("no one task in project ${project.name} module $moduleName task $assignTaskName")
        }
        if (findTaskList.size > 1) {
            throw IllegalArgumentException("more task in project ${project.name} module $moduleName task $assignTaskName")
        }

        return findTaskList[0]
    }


    /**
     * 获取Git的提交差异化
     */
    private fun getGitCommit(project: Project): String {
        val git: Git = Git.open(project.rootProject.projectDir)
        val repository = git.repository
        val reader = repository.newObjectReader()
        val outputStream = ByteArrayOutputStream()
        try {
            val newTreeParser = CanonicalTreeParser()
            // The trees of the latest commit and its parent are compared, so only what the last
            // commit changed is seen, not uncommitted edits.
            val newRef = repository.resolve("HEAD^{tree}")
            newTreeParser.reset(reader, newRef)
            val oldTreeParser = CanonicalTreeParser()
            val oldRef = repository.resolve("HEAD~1^{tree}")
            oldTreeParser.reset(reader, oldRef)
            // The path filter limits the unified diff text to paths VersionFileTreeFilterKt
            // accepts, and the text goes into the in-memory stream.
            git.diff().setOldTree(oldTreeParser).setNewTree(newTreeParser)
                .setPathFilter(VersionFileTreeFilterKt()).setOutputStream(outputStream).call()
        } finally {
            // The reader and the Git handle are closed even if resolving or diffing throws; the
            // byte stream needs no closing.
            reader.close()
            git.close()
        }
        outputStream.flush()
        // Decoded with the platform default charset.
        return outputStream.toString()
    }


    /**
     * 转换模块以及版本信息
     */
    private fun convertModule(versionDiff: String): List<ModuleBeanKt> {
        // A line counts only if it starts with - or +, contains both module_ and name, and does
        // not contain plugin.
        val splitArray = versionDiff.split("\n")
        var countOfLess: Int = 0
        var countOfMore: Int = 0
        var flagOfLess: Boolean = false
        val lessModuleList = mutableListOf<ModuleBeanKt>()
        val moreModuleList = mutableListOf<ModuleBeanKt>()
        splitArray.forEach { line ->
            if ((line.startsWith("-") || line.startsWith("+"))
                && line.contains("module_")
                && !line.contains("plugin")
                && line.contains("name")
            ) {
                // 记录模块变化的增加或者删除方向
                if (line.startsWith("-")) {
                    // The sign decides which list the parsed entry joins: - lines feed
                    // lessModuleList, + lines feed moreModuleList.
                    countOfLess++
                    flagOfLess = true
                }
                if (line.startsWith("+")) {
                    countOfMore++
                    flagOfLess = false
                }

                println("line $line")
                // 截取模块名称以及版本号信息
                val lineSplit = line.split(" ")
                val filterList = mutableListOf<String>()
                lineSplit.forEach {
                    if (!it.trim().isEmpty() && it != ":") {
                        filterList.add(it)
                    }
                }
                var moduleName = ""
                var moduleVer = ""
                filterList.forEachIndexed { index, s ->
                    when (index) {
                        1 -> {
                            // Keeps only the piece after the first underscore, so module_home
                            // gives home and module_home_page also gives home.
                            val name = s.split("_")
                            moduleName = name[1]
                        }
                        // Drops the first character and the last two, so a token such as '1.2.3',
                        // gives 1.2.3; a token shorter than three characters throws.
                        2 -> moduleVer = s.substring(1, s.length - 2)
                    }
                }

                // 手动创建版本号Bean
                val moduleVersion = moduleVer.split(".")
                val versionBean =
                    VersionBeanKt(moduleVersion[0].toInt(), moduleVersion[1].toInt(), moduleVersion[2].toInt(), FLAG_VERSION_LOCAL)

                // 匹配改动信息的差异
                if (flagOfLess) {
                    lessModuleList.add(ModuleBeanKt(moduleName, versionBean))
                } else {
                    moreModuleList.add(ModuleBeanKt(moduleName, versionBean))
                }
            }
        }

        // These two lists are only printed; a module on both sides by name, e.g. home 1.0.0
        // removed and home 1.0.1 added, lands in neither.
        val diffMore = mutableListOf<ModuleBeanKt>()
        val diffLess = mutableListOf<ModuleBeanKt>()
        moreModuleList.forEach { more ->
            var found = 0
            lessModuleList.forEach { less ->
                if (more == less) {
                    return@forEach
                }
                found++
            }

            // return@forEach leaves only the current lambda call, so found counts the entries
            // whose name differs and reaches the list size exactly when no name matches.
            if (found > lessModuleList.size - 1) {
                diffMore.add(more)
            }
        }

        lessModuleList.forEach { less ->
            var found = 0
            moreModuleList.forEach { more ->
                if (more == less) {
                    return@forEach
                }
                found++
            }

            if (found > moreModuleList.size - 1) {
                diffLess.add(less)
            }
        }

        if (countOfLess == countOfMore) {
            println("module count same as last version")
        } else {
            println("module count changed here is modify list \nadd $diffMore \ndelete $diffLess")
        }
        // Every added line is returned, including modules whose version merely changed, so the
        // caller sees only new versions.
        return moreModuleList
    }

    /**
     * Equality and hash use moduleName alone, so version and level play no part in the matching in
     * convertModule; level is a var for apply to fill in.
     */
    data class ModuleBeanKt(
        val moduleName: String,
        val moduleVersion: VersionBeanKt,
        var level: Int = 0
    ) {
        override fun toString(): String {
            return "ModuleBeanGv(moduleName='$moduleName', moduleVersion='$moduleVersion', level=$level)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ModuleBeanKt

            if (moduleName != other.moduleName) return false

            return true
        }

        override fun hashCode(): Int {
            return moduleName.hashCode()
        }
    }


    /**
     * equals and hashCode compare only the three numbers and leave flag out.
     */
    data class VersionBeanKt(val bigVer: Int, val midVer: Int, val smallVer: Int, val flag: Int) {
        /**
         * Builds version 0.0.0 that carries only a source flag.
         */
        constructor(flag: Int) : this(0, 0, 0, flag)

        /**
         * 翻译版本来源
         */
        private fun convertFlagStr(flag: Int): String {
            // Any flag other than the four constants prints the unknown label.
            return when (flag) {
                FLAG_VERSION_LOCAL -> "本地"
                FLAG_VERSION_MAVEN -> "Maven"
                FLAG_VERSION_NOT_FOUND -> "Maven未找到"
                FLAG_VERSION_EMPTY -> "空"
                else -> "未知"
            }
        }

        /**
         * Weighs each part by its place, so 1.2.3 gives 10000200003 and 1.12.3 gives 10001200003.
         */
        fun mergeVersion(): Long {
            return (bigVer * 100000L + midVer) * 100000L + smallVer
        }

        /**
         * Dotted form used in per-module task names.
         */
        fun mergeVersionStr(): String {
            return "$bigVer.$midVer.$smallVer"
        }

        override fun toString(): String {
            return "VersionBeanKt(bigVer=$bigVer, midVer=$midVer, smallVer=$smallVer, flag=${convertFlagStr(flag)})"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as VersionBeanKt

            if (bigVer != other.bigVer) return false
            if (midVer != other.midVer) return false
            if (smallVer != other.smallVer) return false

            return true
        }

        override fun hashCode(): Int {
            var result = bigVer
            result = 31 * result + midVer
            result = 31 * result + smallVer
            return result
        }
    }


    /**
     * Each space-separated name in ALL_MODULE that is itself a root property gets an entry with
     * level 1 for a blank value, otherwise the token count plus one, so "base net" gives 3.
     */
    private fun getModuleDependency(project: Project): Map<String, ModuleDependencyKt> {
        val allModuleArray = "${project.rootProject.findProperty("ALL_MODULE")}".split(" ");
        val map = hashMapOf<String, ModuleDependencyKt>()
        allModuleArray.forEach { moduleName ->
            if (project.rootProject.hasProperty(moduleName)) {
                val moduleDependencyList = mutableListOf<String>()
                var level = 0
                val moduleDependency = "${project.rootProject.findProperty(moduleName)}"
                if (moduleDependency.trim().isEmpty()) {
                    level = 1
                } else {
                    val findNameList = moduleDependency.split(" ")
                    findNameList.forEach { name ->
                        moduleDependencyList.add(name)
                    }
                    level = findNameList.size + 1
                }
                map.put(moduleName, ModuleDependencyKt(moduleName, moduleDependencyList, level = level))
            } else {
                println("don't have property $moduleName")
            }
        }
        return map
    }

    /**
     * level counts the names listed in the module's property, not a depth in any dependency graph.
     */
    data class ModuleDependencyKt(val moduleName: String, val dependencyList: MutableList<String>, val level: Int) {

        override fun toString(): String {
            return "ModuleDependencyGv(moduleName='$moduleName', dependencyList=$dependencyList, level=$level)"
        }
    }
}

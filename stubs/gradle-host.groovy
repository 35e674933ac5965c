/*
 * Stand-in for Gradle's launcher, run by the build (gmavenplus execute). Gradle's distribution is
 * not served, but its API jar holds all of Gradle; its module registry looks up by file name the
 * module jars and the jars that each module's *-classpath.properties lists. Every such name that
 * the test class path lacks becomes a link to that jar under target/gradle-host. The tests get the
 * links through gradleHostClasspath; the execution "example" also starts stubs/Example.groovy in a
 * JVM with the options that Gradle's own launcher passes.
 */
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.ZipFile

def gradleApi = project.artifacts.find { it.artifactId == 'gradle-api' }
Path api = gradleApi.file.toPath()
Set<String> present = project.testClasspathElements.collect { new File(it).name } as Set
Set<String> names = new TreeSet<>()
new ZipFile(api.toFile()).withCloseable { zip ->
    zip.entries().findAll { it.name.endsWith('-classpath.properties') }.each { entry ->
        Properties properties = new Properties()
        zip.getInputStream(entry).withCloseable { properties.load(it) }
        names.add(entry.name - '-classpath.properties' + "-${gradleApi.version}.jar")
        names.addAll(properties.getProperty('runtime', '').tokenize(','))
    }
}
Path dir = Paths.get(project.build.directory, 'gradle-host')
Files.createDirectories(dir)
List<String> links = (names - present).collect { name ->
    Path link = dir.resolve(name)
    if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
        Files.createSymbolicLink(link, api)
    }
    link.toString()
}
project.properties.setProperty('gradleHostClasspath', links.join(','))

if (mojoExecution.executionId == 'example') {
    String classPath = (project.testClasspathElements + links).join(File.pathSeparator)
    Process process = new ProcessBuilder(Paths.get(System.getProperty('java.home'), 'bin', 'java').toString(),
            '--add-opens', 'java.base/java.lang=ALL-UNNAMED', '--add-opens', 'java.base/java.util=ALL-UNNAMED',
            '-cp', classPath, 'com.quavitec.auto_publish_plugin.Example').inheritIO().start()
    if (process.waitFor() != 0) {
        throw new IllegalStateException("The example failed with exit code ${process.exitValue()}")
    }
}

/*
 * Stand-in for the two outside servers that the plugin talks to and that cannot be reached here:
 * the Nexus staging REST API (under STAGING_PATH, for property url) and the Maven repository's
 * directory listing (under LISTING_PATH, for setting auto.publish.maven.url). It runs on loopback
 * and works on the state it holds: staged repositories move from open to closed to released, and a
 * released module version appears in the listing. Staging requests must carry the Basic
 * credentials it was started with.
 */
package com.quavitec.auto_publish_plugin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.nio.charset.StandardCharsets

class StagingServer {
    static final String STAGING_PATH = '/service/local/'
    static final String LISTING_PATH = '/maven2/'

    private final Gson gson = new Gson()
    private final String authorization
    private final Map<String, Map<String, Object>> repositories = new LinkedHashMap<>()
    private final Map<String, Set<String>> published = new HashMap<>()
    private final HttpServer server

    StagingServer(String username, String password) {
        authorization = 'Basic ' + "$username:$password".getBytes(StandardCharsets.UTF_8).encodeBase64()
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
        server.createContext(STAGING_PATH) { HttpExchange exchange -> answer(exchange) { staging(exchange) } }
        server.createContext(LISTING_PATH) { HttpExchange exchange -> answer(exchange) { listing(exchange) } }
        server.start()
    }

    /** Holds a staging repository of the given type for a module version. */
    synchronized StagingServer stage(String repositoryId, String module, String version, String type = 'open') {
        repositories[repositoryId] = [repositoryId: repositoryId, type: type, transitioning: false, module: module, version: version]
        published.putIfAbsent(module, new TreeSet<String>())
        return this
    }

    /** Lists a version as already published. */
    synchronized StagingServer publish(String module, String version) {
        published.computeIfAbsent(module) { new TreeSet<String>() }.add(version)
        return this
    }

    synchronized String typeOf(String repositoryId) {
        return repositories[repositoryId]?.type
    }

    String getUrl() {
        return "http://127.0.0.1:${server.address.port}$STAGING_PATH"
    }

    String getListingUrl() {
        return "http://127.0.0.1:${server.address.port}$LISTING_PATH"
    }

    void stop() {
        server.stop(0)
    }

    private void answer(HttpExchange exchange, Closure<List> handler) {
        List reply
        synchronized (this) {
            reply = handler.call()
        }
        byte[] body = (reply[1] ?: '').toString().getBytes(StandardCharsets.UTF_8)
        exchange.responseHeaders.add('Content-Type', reply[2] ?: 'application/json')
        exchange.sendResponseHeaders(reply[0] as int, body.length == 0 ? -1 : body.length)
        exchange.responseBody.withCloseable { it.write(body) }
    }

    private List staging(HttpExchange exchange) {
        if (exchange.requestHeaders.getFirst('Authorization') != authorization) {
            return [401, error('Unauthorized: wrong or missing credentials')]
        }
        String path = exchange.requestURI.path - STAGING_PATH
        String method = exchange.requestMethod
        if (method == 'GET' && path == 'staging/profile_repositories') {
            return [200, gson.toJson([data: repositories.values().collect { visible(it) }])]
        }
        if (method == 'GET' && path.startsWith('staging/repository/')) {
            Map<String, Object> repository = repositories[path - 'staging/repository/']
            return repository == null ? [404, error("No such repository: ${path - 'staging/repository/'}")] : [200, gson.toJson(visible(repository))]
        }
        if (method == 'POST' && path in ['staging/bulk/close', 'staging/bulk/promote']) {
            JsonObject data = gson.fromJson(exchange.requestBody.getText('UTF-8'), JsonObject).getAsJsonObject('data')
            List<String> ids = data.getAsJsonArray('stagedRepositoryIds').collect { it.asString }
            boolean close = path.endsWith('close')
            String from = close ? 'open' : 'closed'
            String wrong = ids.find { repositories[it]?.type != from }
            if (wrong != null) {
                return [400, error("Repository $wrong is not $from")]
            }
            ids.each { String id ->
                Map<String, Object> repository = repositories[id]
                if (close) {
                    // Close takes effect at once here and transitioning stays false, unlike Nexus,
                    // where a close runs asynchronously and the repository reports transitioning
                    // until it finishes.
                    repository.type = 'closed'
                } else {
                    repository.type = 'released'
                    publish(repository.module as String, repository.version as String)
                    if (data.get('autoDropAfterRelease')?.asBoolean) {
                        // The drop is immediate here, whereas Nexus drops a released repository
                        // asynchronously, so a poll right after release can still find it there.
                        repositories.remove(id)
                    }
                }
            }
            return [201, '']
        }
        return [404, error("Unknown request $method $path")]
    }

    private List listing(HttpExchange exchange) {
        String module = (exchange.requestURI.path - LISTING_PATH - AutoPublishPluginKt.MODULE_ARTIFACT_PREFIX).replace('/', '')
        Set<String> versions = published[module]
        if (versions == null) {
            return [404, '<html><body>Not Found</body></html>', 'text/html']
        }
        String entries = versions.collect { "<a href=\"$it/\" title=\"$it/\">$it/</a>" }.join('\n')
        return [200, "<html><body><header><h1>listing</h1></header><main><pre id=\"contents\"><a href=\"../\">../</a>\n$entries\n" +
                '<a href="maven-metadata.xml" title="maven-metadata.xml">maven-metadata.xml</a></pre></main></body></html>', 'text/html']
    }

    private static Map<String, Object> visible(Map<String, Object> repository) {
        return repository.subMap(['repositoryId', 'type', 'transitioning'])
    }

    private String error(String message) {
        return gson.toJson([errors: [[msg: message]]])
    }
}

// A stand-in for the SDK's stories server, which can't be had here: a small HTTP server on
// 127.0.0.1 that answers the SDK's requests from the files in stubs/server/data.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Serves, under [baseUrl]:
 * - `widgets/{account}/{widgetId}?tags=a,b&handle=h&key=value`: data/widgets/{widgetId}.json with
 *   only the stories that share a tag, have the handle and carry each other pair in their
 *   "params"; 404 for an unknown widget;
 * - `templates/base.html`: data/template.html;
 * - `images/{name}`: the thumbnails in data/images;
 * - `stories/{account}/{handle}`: a small page of that story.
 * Widgets and templates answer 401 without an `X-Api-Key` header. "{base}" and "{account}" in
 * the data become this server's URL and the request's account.
 */
class StubServer private constructor(private val data: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The server's root, ending with '/'. */
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Points the SDK at this server: the SDK reads the property where it forms its base URL. */
    fun useForSdk(): StubServer = apply { System.setProperty("cytezo.baseUrl", baseUrl) }

    fun stop() {
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { pair -> pair.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
        val keyed = !exchange.requestHeaders.getFirst("X-Api-Key").isNullOrEmpty()
        val (status, type, body) = when {
            (path[0] == "widgets" || path[0] == "templates") && !keyed -> Triple(401, "text/plain", "api key missing".toByteArray())
            path.size == 3 && path[0] == "widgets" -> widget(path[2], path[1], query)
            path == listOf("templates", "base.html") -> Triple(200, "text/html", File(data, "template.html").readBytes())
            path.size == 2 && path[0] == "images" && File(data, "images/${path[1]}").isFile ->
                Triple(200, "image/png", File(data, "images/${path[1]}").readBytes())
            path.size == 3 && path[0] == "stories" -> storyPage(path[1], path[2])
            else -> null
        } ?: Triple(404, "text/plain", "not found".toByteArray())
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun read(file: File, account: String) =
        JSONObject(file.readText().replace("{base}", baseUrl).replace("{account}", account))

    private fun widget(widgetId: String, account: String, query: Map<String, String>): Triple<Int, String, ByteArray>? {
        val file = File(data, "widgets/$widgetId.json").takeIf { widgetId.all(Char::isDigit) && it.isFile } ?: return null
        val json = read(file, account)
        val tags = query["tags"]?.split(',')
        val stories = json.getJSONArray("stories")
        val kept = JSONArray()
        for (i in 0 until stories.length()) {
            val story = stories.getJSONObject(i)
            val storyTags = story.optJSONArray("tags")?.let { t -> List(t.length()) { t.getString(it) } }.orEmpty()
            val params = story.optJSONObject("params") ?: JSONObject()
            if ((tags == null || tags.any { it in storyTags }) &&
                query["handle"].let { it == null || it == story.getString("handle") } &&
                query.all { (key, value) -> key == "tags" || key == "handle" || params.optString(key) == value }
            ) kept.put(story)
        }
        return Triple(200, "application/json", json.put("stories", kept).toString().toByteArray())
    }

    private fun storyPage(account: String, handle: String): Triple<Int, String, ByteArray>? {
        val story = data.resolve("widgets").listFiles().orEmpty().sorted().flatMap { file ->
            read(file, account).getJSONArray("stories").let { s -> List(s.length()) { s.getJSONObject(it) } }
        }.firstOrNull { it.getString("handle") == handle } ?: return null
        val page = "<!DOCTYPE html><html><head><title>${story.getString("name")}</title></head>" +
            "<body>${story.optString("content")}</body></html>"
        return Triple(200, "text/html", page.toByteArray())
    }

    companion object {
        /** Starts a server on a free port; its data is stubs/server/data above the working directory. */
        fun start(
            data: File = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .map { File(it, "stubs/server/data") }.first { it.isDirectory }
        ): StubServer = StubServer(data)
    }
}

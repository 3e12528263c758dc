package cytezo

import config.StoriesConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The client of the SDK's server. Each call blocks until the server answers and throws on any
 * answer but 200, or when no server answers.
 */
internal class ApiService(
    private val baseUrl: String,
    private val apiKey: String,
    private val accountId: String
) {
    /** The widget's JSON, with only the stories that match the config's tags, handle and params. */
    fun fetchWidget(widgetId: Long, config: StoriesConfig?): JSONObject {
        // An empty query adds no '?' to the path.
        val query = config?.toQueryString()?.takeIf { it.isNotEmpty() }
        return JSONObject(get("widgets/$accountId/$widgetId" + (query?.let { "?$it" } ?: "")))
    }

    /** The base HTML template of the story pages. */
    fun fetchBaseTemplate(): String = get("templates/base.html")

    private fun get(path: String): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            // Headers must be set before responseCode opens the connection.
            connection.setRequestProperty("X-Api-Key", apiKey)
            // Any status but 200 throws HttpError before the body is read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw HttpError(connection.responseCode, path)
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on error alike.
            connection.disconnect()
        }
    }

    /** The server answered, with a status other than 200, e.g. 404 for a widget it doesn't know. */
    class HttpError(val code: Int, path: String) : Exception("HTTP $code for $path")
}

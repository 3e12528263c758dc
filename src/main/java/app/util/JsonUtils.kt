/*
 * These are thin readers used by the model parsers. isNull is checked first because optString
 * would otherwise return the text "null" for a JSON null.
 */
package app.util

import org.json.JSONObject

/**
 * Reads optional JSON fields; a missing key or a JSON null gives the default.
 */
internal object JsonUtils {
    fun optString(json: JSONObject, name: String, default: String? = null): String? =
        if (json.isNull(name)) default else json.optString(name, default)

    fun optLong(json: JSONObject, name: String, default: Long): Long =
        if (json.isNull(name)) default else json.optLong(name, default)

    fun optBoolean(json: JSONObject, name: String, default: Boolean): Boolean =
        if (json.isNull(name)) default else json.optBoolean(name, default)

    fun optObject(json: JSONObject, name: String): JSONObject? = json.optJSONObject(name)

    /**
     * Hands the mapper the nested object, or null when the key is absent or not an object, so the
     * mapper decides what null becomes.
     */
    fun <T> optObject(json: JSONObject, name: String, method: (JSONObject?) -> T?): T? =
        method(optObject(json, name))
}

/*
 * Stateless helpers over a Context and the SDK's models, covering date and unit conversion,
 * accessibility queries, typefaces, and the JSON of custom integrations. Each call reads system
 * state afresh, so results follow changes made while the app runs.
 */
package app.util

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Typeface
import android.view.accessibility.AccessibilityManager
import app.widget.FontSpec
import models.CustomIntegration
import org.json.JSONObject
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object ContextUtils {

    /** Parses an ISO 8601 date such as 2024-05-01T10:00:00Z or 2024-05-01T10:00:00.000+02:00. */
    fun parseDate(value: String): Date? {
        // The millisecond pattern is tried first. XXX accepts Z as well as an offset like +02:00.
        // A string that fits neither pattern falls through to null.
        for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value)
            } catch (e: ParseException) {
            }
        }
        return null
    }

    /**
     * Unwraps ContextWrapper layers recursively until it finds an Activity; an application context
     * or null gives null.
     */
    fun getActivity(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> getActivity(context.baseContext)
        else -> null
    }

    private fun accessibilityManager(context: Context) =
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    /**
     * Matches any enabled service, of any feedback type, whose id contains TalkBack.
     */
    fun isTalkBackEnabled(context: Context): Boolean =
        accessibilityManager(context).getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).any { it.id.contains("TalkBack") }

    fun isAccessibilityEnabled(context: Context): Boolean = accessibilityManager(context).isEnabled

    fun isScreenReaderEnabled(context: Context): Boolean = accessibilityManager(context).isTouchExplorationEnabled

    /** The font family of the spec in its type: bold, italic, bold_italic or normal. */
    fun getTypeface(context: Context, font: FontSpec?): Typeface? {
        font ?: return null
        val style = when (font.type.lowercase()) {
            "bold" -> Typeface.BOLD
            "italic" -> Typeface.ITALIC
            "bold_italic" -> Typeface.BOLD_ITALIC
            else -> Typeface.NORMAL
        }
        return Typeface.create(font.family, style)
    }

    /**
     * Uses the system display density, not a context's. For example, 10 dp at density 2.75 is
     * 27.5, which toInt truncates to 27; null stays null.
     */
    fun dpToPx(dp: Int?): Int? = dp?.let { (it * Resources.getSystem().displayMetrics.density).toInt() }

    /** The integrations as one JSON object keyed by integration id. */
    fun dynamicDataToJson(integrations: Array<CustomIntegration>): String? {
        // No integrations gives null rather than an empty object. If an id is repeated, the data
        // put last wins.
        if (integrations.isEmpty()) return null
        val json = JSONObject()
        integrations.forEach { json.put(it.id, it.data) }
        return json.toString()
    }

    /** The integrations' JSON, encoded for a URL query. */
    fun encodeDynamicData(integrations: Array<CustomIntegration>): String? =
        dynamicDataToJson(integrations)?.let { URLEncoder.encode(it, "UTF-8") }
}

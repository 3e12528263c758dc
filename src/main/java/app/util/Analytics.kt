package app.util

import cytezo.CyteZo
import unnamed.Logger

/**
 * Values the SDK keeps between launches, such as whether the tutorial was presented.
 */
internal class Analytics private constructor() {

    /** The stored string, or "null" when none is stored. */
    fun getValue(key: String): String = CyteZo.instance.preferences.getString(key, null) ?: "null"

    /**
     * apply() updates the in-memory value at once and writes to disk later. Reads need CyteZo
     * configured.
     */
    fun setValue(key: String, value: String) {
        CyteZo.instance.preferences.edit().putString(key, value).apply()
    }

    /** Records an event's state, e.g. that the widget was presented. */
    fun track(key: String, value: String) {
        setValue(key, value)
        Logger.log("Track $key: $value")
    }

    companion object {
        val instance: Analytics by lazy { Analytics() }
    }
}

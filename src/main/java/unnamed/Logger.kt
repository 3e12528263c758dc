/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package unnamed

import android.util.Log

internal object Logger {
    fun log(message: String) {
        Log.d("CyteZo", message)
    }
}

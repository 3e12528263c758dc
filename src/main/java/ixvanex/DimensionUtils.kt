package ixvanex

import android.content.Context
import android.util.TypedValue

internal object DimensionUtils {
    /** The pixels of [dp] on this context's display; null for null. */
    fun toPx(context: Context, dp: Int?): Int? = dp?.let {
        // For example, 16 dp at density 2.0 gives 32 px; fractions are truncated.
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, it.toFloat(), context.resources.displayMetrics).toInt()
    }
}

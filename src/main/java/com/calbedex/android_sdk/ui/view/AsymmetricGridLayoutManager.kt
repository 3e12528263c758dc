package com.calbedex.android_sdk.ui.view

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ixvanex.StoriesAdapter
import storiestheme.WidgetTheme

/**
 * A vertical grid of the theme's columns where every fifth story, starting with the first, spans
 * two columns; every row is one column wide divided by [ratio] (width / height) tall.
 */
internal class AsymmetricGridLayoutManager(
    context: Context,
    theme: WidgetTheme,
    private val adapter: StoriesAdapter,
    private val ratio: Float
) : GridLayoutManager(context, maxOf(theme.gridSpanCount, 2), VERTICAL, false) {

    /**
     * The span count is at least 2, so a two-column story always fits in a row.
     */
    init {
        spanSizeLookup = object : SpanSizeLookup() {
            // The last story keeps one column, so a lone wide item does not close the grid.
            override fun getSpanSize(position: Int) =
                if (position % 5 == 0 && position < adapter.itemCount - 1) 2 else 1
        }
    }

    override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean {
        // Sets each checked child's height to one column's width over the ratio. For example, 1080
        // px with no padding, 3 columns and ratio 0.75 gives 360 / 0.75 = 480 px.
        lp.height = ((width - paddingLeft - paddingRight) / spanCount / ratio).toInt()
        return super.checkLayoutParams(lp)
    }
}

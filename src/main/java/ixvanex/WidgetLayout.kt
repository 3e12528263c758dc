package ixvanex

/**
 * How the widget sizes itself: FIXED sets and reports the height computed from the theme,
 * DYNAMIC wraps its content and reports the height measured.
 */
public enum class WidgetLayout {
    /**
     * DYNAMIC is the adapter's default.
     */
    FIXED, DYNAMIC
}

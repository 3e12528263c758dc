/*
 * Horizontal placements for the widget title; WidgetTheme upper-cases the styles' string to pick
 * one.
 */
package storiestheme

public enum class TitleAlignment {
    LEFT, RIGHT, CENTER
}

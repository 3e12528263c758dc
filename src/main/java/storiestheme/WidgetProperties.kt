package storiestheme

/** The widget's size and corner radius as the server styles them; null where not given. */
public data class WidgetProperties(public val width: Int?, public val height: Int?, public val borderRadius: Int?)

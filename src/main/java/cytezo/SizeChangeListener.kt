package cytezo

/**
 * Receives the sizes a stories widget takes: the whole widget and the measured content height.
 */
public abstract class SizeChangeListener {
    /**
     * Both default to doing nothing, so subclasses override only what they need.
     */
    public open fun onResize(width: Int, height: Int) {}

    public open fun onHeightChange(height: Int) {}
}

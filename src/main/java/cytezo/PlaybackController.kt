package cytezo

import models.ControlsVisibility
import models.PlaybackMode

/**
 * Lets the app drive the story screen that is showing.
 */
public abstract class PlaybackController {
    public abstract fun setPlaybackMode(mode: PlaybackMode)

    /**
     * Closes the story screen this controller drives.
     */
    public abstract fun close()

    public abstract fun setControlsVisibility(controlsVisibility: ControlsVisibility)
}

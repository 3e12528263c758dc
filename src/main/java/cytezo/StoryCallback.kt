package cytezo

import models.StoryItem as Story

public abstract class StoryCallback {
    public abstract fun onStoryShown(story: Story, index: Int)
    /**
     * Optional. By default errors are ignored.
     */
    public open fun onError(error: CyteZoError) {}
}

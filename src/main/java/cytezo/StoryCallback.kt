/*
 * A host hook told which story is shown and its index; onError is optional.
 */
package cytezo

import models.StoryItem

public abstract class StoryCallback {
    public abstract fun onStoryShown(story: StoryItem, index: Int)
    public open fun onError(error: CyteZoError) {}
}

package storypage

/**
 * The player as its story pages see it.
 */
interface StoryPlayer {
    /** Whether the pages show their accessible controls: a screen reader is on. */
    fun isAccessible(): Boolean

    fun goToPreviousStory()

    fun goToNextStory()

    /** The viewer opened the page's story, e.g. tapped a short to play it. */
    fun onStoryOpened(widgetId: Long, storyId: Long)
}

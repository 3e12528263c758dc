package storypage

import models.StoryItem

/** The stories of the widget that opened the player, handed over outside the intent's extras. */
internal class StoriesCache private constructor() {
    /**
     * Holds the list passed in, not a copy; empty until the first setStories.
     */
    private var cached: List<StoryItem> = emptyList()

    val stories: List<StoryItem> get() = cached

    fun setStories(stories: ArrayList<StoryItem>) {
        cached = stories
    }

    companion object {
        /**
         * lazy creates one instance per process on first use, and guards that creation across
         * threads.
         */
        val instance: StoriesCache by lazy { StoriesCache() }
    }
}

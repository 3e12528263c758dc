package storypage

/**
 * The pager of the story pages; a page's web view hands it the viewer's horizontal swipes.
 */
internal interface SliderHost {
    /** A swipe to the left asks for the next story, one to the right for the previous one. */
    fun onSwipe(toNext: Boolean)
}

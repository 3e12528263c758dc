package models

import androidx.recyclerview.widget.RecyclerView

/** How sound and playback changes made in one story carry over to the others. */
public enum class ChangeMode(public val value: String) {
    /**
     * Each value is the constant's string form.
     */
    APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES("all_future"),
    APPLY_CHANGE_FOR_SINGLE_STORY("single"),
    APPLY_CHANGE_FOR_PRESENTED_STORIES("presented")
}

public enum class DefaultStoryState(public val value: String) {
    MUTED("muted"), UNMUTED("unmuted")
}

/** Where links in a story open. */
public enum class UrlPresentation(public val value: String) {
    IN_APP_BROWSER("in_app"), EXTERNAL_BROWSER("external")
}

/** Where a reopened story starts. */
public enum class PlaybackOptions {
    RESTART_STORIES_ON_APP_LAUNCH, RESTART_STORIES_WHEN_OPEN, ALWAYS_RESUME_STORY_WHERE_STOPPED
}

public enum class OperationResult {
    SUCCESS, NOT_FOUND
}

public enum class CreativeType {
    VIDEO, DISPLAY
}

public enum class PlaybackMode {
    FROM_BEGINNING, CONTINUE
}

public enum class ControlsVisibility {
    HIDDEN, VISIBLE
}

/** The app's answer to a story's action. */
public enum class StoryEvent {
    OPEN_STORY_BY_DEFAULT, IGNORE_PRESENTING_STORY
}

public enum class ExperienceType {
    STORY, SHORTS
}

/** Where an ad comes from, and where an indicator sits (inside or outside the story). */
public enum class StoryOrigin {
    CYTEZO, CUSTOM, IN, OUT
}

/** The widget's layout type; grids and carousels both lay out along [orientation]. */
public enum class StoryTapAction(public val orientation: Int) {
    /**
     * The adapter gives a DYNAMIC GRID's items their cells' full width.
     */
    CAROUSEL(RecyclerView.HORIZONTAL), GRID(RecyclerView.VERTICAL)
}

/** Where a story's title sits: over the image or below it. */
public enum class ContentPlacement {
    INLINE, BELOW
}

public enum class PresentationType {
    DEFAULT, CUSTOM
}

public enum class ScrollNavigation {
    NONE, VERTICAL_CENTERED_CONTROLS
}

/**
 * The ratio is width over height, e.g. 0.75 makes a 360 px wide item 480 px tall.
 */
public sealed class GridBehaviour {
    /** An asymmetric grid whose items keep the given width to height ratio. */
    public data class AspectGridBehaviour(public val ratio: Float) : GridBehaviour()
}

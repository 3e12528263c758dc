package entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A story whose playback started. */
@Entity(tableName = "presentations")
public data class PresentationEntity(@PrimaryKey val storyId: Long)

/** A story the viewer saw. */
@Entity(tableName = "seen")
public data class SeenEntity(@PrimaryKey val storyId: Long)

/** A stored HTML template, e.g. the base one the story pages fill in. */
@Entity(tableName = "templates")
internal data class TemplateEntity(@PrimaryKey val name: String, val html: String)

/** A story that was presented or seen; one row per table it is in. */
internal data class StoryProgress(val storyId: Long, val seen: Boolean)

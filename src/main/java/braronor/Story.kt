/*
 * Immutable holder for one story's metadata, with data-class equality and copy.
 */
package braronor

data class Story(
  val handle: String,
  val name: String,
  val thumbnail: String,
  val tags: List<String>,
  val originalPoster: String,
  val live: Boolean,
  val resizedPoster: String,
  val id: Int,
  val updatedAt: Long,
  val url: String
)

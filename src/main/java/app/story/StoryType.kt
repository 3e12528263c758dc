/*
 * Kinds of story; CUSTOM_AD marks the app's own ads inside the player.
 */
package app.story

internal enum class StoryType {
    DEFAULT, AD, CUSTOM_AD
}

/*
 * Whether a story page is currently playing or paused.
 */
package storypage

internal enum class PlaybackState {
    PLAYING, PAUSED
}

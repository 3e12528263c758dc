/*
 * Three stages a load can be in: under way, succeeded, or failed.
 */
package storiesstate

internal enum class LoadState {
    LOADING, SUCCESS, FAILED
}

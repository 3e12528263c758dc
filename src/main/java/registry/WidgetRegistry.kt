package registry

import android.os.Handler
import android.os.Looper
import entity.PresentationEntity
import entity.SeenEntity
import ixvanex.StoriesView

/**
 * The widgets on screen; each hears which stories started and which were seen, on the main thread.
 */
internal object WidgetRegistry {
    /**
     * Widgets hear updates in the order they registered.
     */
    private val views = LinkedHashSet<StoriesView>()
    private val handler = Handler(Looper.getMainLooper())

    fun register(view: StoriesView) {
        views.add(view)
    }

    fun unregister(view: StoriesView) {
        views.remove(view)
    }

    fun notifyStarted(presentation: PresentationEntity) = post { it.updatePresentation(presentation) }

    fun notifySeen(seen: SeenEntity) = post { it.updateSeen(seen) }

    private fun post(update: (StoriesView) -> Unit) {
        // The set is copied when the post runs, so a widget may unregister during an update.
        handler.post { views.toList().forEach(update) }
    }
}

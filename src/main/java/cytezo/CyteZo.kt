/*
 * Holds the SDK's single shared instance, which configure() builds from the application context
 * with an api key, account id and environment. The constructor's init block saves the api key and
 * account id to private preferences, and later reads such as accountId and apiService take them
 * from there. After construction, configure() sets the templates repository and a playback
 * controller that forwards each command to fallbackPlaybackController. Background work runs on one
 * Main-thread scope whose failures are dropped. configure() or setInstance() must run before
 * getInstance() or instance is read.
 */
package cytezo

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import app.util.Analytics
import app.util.BundleKeys
import com.calbedex.android_sdk.db.CytezoDatabase
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import repository.TemplatesRepository
import models.ControlsVisibility
import models.PlaybackMode
import models.StoryItem

@SuppressLint("StaticFieldLeak")
public class CyteZo private constructor(
    context: Context,
    apiKey: String,
    accountId: String,
    private val environment: Environment
) {

    public companion object {
        public fun getInstance(): CyteZo {
            return _instance
        }

        public fun configure(
            context: Context,
            apiKey: String,
            accountId: String,
            environment: Environment
        ) {
            // A second call with the same stored account id keeps the existing instance, even if
            // the api key or environment differ. A different account id builds a new instance.
            if (isConfigured && getInstance().accountId == accountId) {
                return
            }

            // The application context is passed so that the long-lived singleton holds no Activity
            // context.
            setInstance(CyteZo(context.applicationContext, apiKey, accountId, environment))
            // Both fields are lateinit and set only here. An instance passed straight to
            // setInstance() leaves them unset, so fetchBaseHtmlTemplateIfNeeded() on it would
            // throw.
            getInstance().apply {
                templatesRepository = TemplatesRepository(database)
                playbackController = ControllerForwarder()
            }
        }

        /**
         * True once configure() or setInstance() has assigned _instance.
         */
        public val isConfigured: Boolean
            get() = this::_instance.isInitialized

        public val instance: CyteZo
            @JvmName("instance") get() = _instance

        /**
         * Replaces the singleton as given, without the repository and controller wiring that
         * configure() does.
         */
        public fun setInstance(instance: CyteZo) {
            _instance = instance
        }

        /**
         * Reading this before configure() throws UninitializedPropertyAccessException. Check
         * isConfigured first.
         */
        private lateinit var _instance: CyteZo
    }

    private lateinit var templatesRepository: TemplatesRepository
    /**
     * The handler swallows uncaught failures, and the SupervisorJob keeps one failed launch from
     * cancelling the scope or its other coroutines.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + ExceptionHandler())

    internal val database = CytezoDatabase.getDatabase(context)

    internal var stories: List<StoryItem>? = null

    /**
     * Read from preferences on each access, so it returns whatever the latest init block stored in
     * "cytezo-settings", or "" if nothing is stored.
     */
    public val accountId: String
        get() = preferences.getString(BundleKeys.accountId(), null).orEmpty()
    /**
     * A ControllerForwarder after configure(), so each call goes on to fallbackPlaybackController.
     */
    internal lateinit var playbackController: PlaybackController

    /**
     * While this is null, the forwarded playback commands do nothing.
     */
    internal var fallbackPlaybackController: PlaybackController? = null
    internal val preferences = context.getSharedPreferences("cytezo-settings", Context.MODE_PRIVATE)
    internal val baseUrl get() = environment.baseUrl

    /** The client of the SDK's server, on [baseUrl] with the stored api key. */
    internal val apiService: ApiService by lazy {
        ApiService(baseUrl, preferences.getString(BundleKeys.apiKey(), null).orEmpty(), accountId)
    }
    public var eventListener: CyteZoListener? = null
    public var storyCallback: StoryCallback? = null
    public var storyId: String? = null
    internal var backgroundColor: Int = Color.parseColor("#000000")

    internal val resources: Resources = context.resources

    internal val imageCacheDir: File by lazy {
        File(context.cacheDir, "calbedex_me_image_cache")
    }

    init {
        // apply() writes to disk in the background, but the in-memory preferences hold the new
        // values at once. So accountId and the lazy apiService see them right away.
        preferences.edit().putString(BundleKeys.apiKey(), apiKey)
            .putString(BundleKeys.accountId(), accountId).apply()
    }

    internal fun trackPresented() {
        Analytics.instance.track(BundleKeys.presentationState(), "presented")
    }


    public fun fetchBaseHtmlTemplateIfNeeded() {
        // Runs on the Main scope. A thrown failure is passed to ExceptionHandler and ignored, so
        // callers get no error.
        scope.launch { templatesRepository.loadIfNeeded() }
    }

    internal fun showNotification(title: String, message: String?, duration: Double) {
        // Does nothing when no notificationHandler is set.
        notificationHandler?.show(title, message, duration)
    }

    public var notificationHandler: NotificationHandler? = null

    /**
     * Each method looks up getInstance() at call time, so commands reach the fallback controller
     * of whichever instance is current.
     */
    private class ControllerForwarder : PlaybackController() {
        override fun setPlaybackMode(mode: PlaybackMode) {
            getInstance().fallbackPlaybackController?.setPlaybackMode(mode)
        }

        override fun close() {
            getInstance().fallbackPlaybackController?.close()
        }

        override fun setControlsVisibility(controlsVisibility: ControlsVisibility) {
            getInstance().fallbackPlaybackController?.setControlsVisibility(controlsVisibility)
        }
    }


    private class ExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Uncaught coroutine exceptions are ignored.
        }
    }
}

/*
 * Bridges a native stories SDK to Flutter over a single MethodChannel. Calls from Dart go through
 * onMethodCall to helpers that configure the SDK or drive its playback controller. SDK callbacks
 * flow back as channel invocations posted to the main looper. The channel is created in
 * onAttachedToEngine and must exist before any listener fires. The activity context is held only
 * while an activity is attached, and initialize needs it before it installs the listeners, which
 * disposeSdk or engine detach remove again.
 */
package braronor

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.braronor.StoryGridViewFactory
import app.braronor.fromStory
import app.braronor.toJson
import models.ControlsVisibility
import models.PlaybackMode
import models.StoryEvent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import models.StoryItem
import org.json.JSONArray
import org.json.JSONObject
import cytezo.Environment
import cytezo.StoryCallback
import cytezo.CyteZo
import cytezo.CyteZoError
import cytezo.CyteZoListener

class BraroNorPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Holds the activity from the latest attach and is null during configuration changes and after
   * detach; while it is null, initialize skips configuring the SDK and getWidgetHeight reports no
   * height.
   */
  private var context: Context? = null

  /**
   * Each callback flattens its payload into a map of strings and numbers and posts the invocation
   * to the main looper, because channel methods must run on the platform thread; JSON objects
   * travel as strings for the Dart side to parse.
   */
  private val eventListener = object : CyteZoListener() {
    override fun onEvent(type: String, data: JSONObject) {
      val arguments = mapOf("type" to type, "data" to data.toString())
      try {
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(PluginMethods.onEvent, arguments) }
      } catch (e: Exception) {
      }
    }

    override fun onCustomEvent(type: String, data: JSONObject) {
      val arguments = mapOf("type" to type, "data" to data.toString())
      try {
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(PluginMethods.onCustomEvent, arguments) }
      } catch (e: Exception) {
      }
    }

    override fun onError(error: CyteZoError) {
      // The whole error is collapsed into one readable string under a single key, so Dart receives
      // no structured fields.
      val arguments = mapOf("exceptionMessage" to "${error.type}, objectType: ${error.objectType}, objectId: ${error.objectId}, message: ${error.message}, error: ${error.error?.localizedMessage}")
      try {
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(PluginMethods.onError, arguments) }
      } catch (e: Exception) {
      }
    }

    // Each story's dto is converted through fromStory().toJson() into one JSON array, keeping list
    // order, and sent with the widgetId so Dart can tell which widget loaded them.
    override fun onStoriesLoaded(widgetId: Long, stories: List<StoryItem>) {
      super.onStoriesLoaded(widgetId, stories)
      val json = JSONArray()

      stories.forEach { story ->
        json.put(story.dto.fromStory().toJson())
      }


      val arguments = mapOf("stories" to json.toString(), "widgetId" to widgetId)
      try {
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(PluginMethods.onStoriesLoaded, arguments) }
      } catch (e: Exception) {
      }
    }

    override fun onStoryViewed(story: StoryItem) {
      val arguments = mapOf("story" to story.dto.toString())
      try {
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(PluginMethods.onStoryViewed, arguments) }
      } catch (e: Exception) {
      }
    }

    // Dart's reply decides how the SDK proceeds: 0 gives OPEN_STORY_BY_DEFAULT and any other
    // value, including null or 1, gives IGNORE_PRESENTING_STORY; the error and notImplemented
    // paths also fall back to the default, so each of the three reply paths calls completion once.
    override fun onStoryAction(story: StoryItem, completion: (StoryEvent) -> Unit) {
      val arguments = mapOf("story" to story.dto.toString())
      try {
        Handler(Looper.getMainLooper()).post {
          channel.invokeMethod(PluginMethods.onStoryAction, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
              completion(if (result == 0) StoryEvent.OPEN_STORY_BY_DEFAULT else StoryEvent.IGNORE_PRESENTING_STORY)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
              completion(StoryEvent.OPEN_STORY_BY_DEFAULT)
            }

            override fun notImplemented() {
              completion(StoryEvent.OPEN_STORY_BY_DEFAULT)
            }

          })
        }
      } catch (e: Exception) {
      }
    }

    override fun onStoryPageChanged(story: StoryItem, pageIndex: Int) {
      val arguments = mapOf("story" to story.dto.toString(), "index" to pageIndex)
      try {
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(PluginMethods.onStoryPageChanged, arguments) }
      } catch (e: Exception) {
      }
    }

    override fun onStoryClosed(story: StoryItem) {
      val arguments = mapOf("story" to story.dto.toString())
      try {
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(PluginMethods.onStoryClosed, arguments) }
      } catch (e: Exception) {
      }
    }
  }

  /**
   * Reports which story is on screen together with its current page index.
   */
  private val actionListener = object: StoryCallback() {
    override fun onStoryShown(story: StoryItem, pageIndex: Int) {
      val arguments = mapOf("story" to story.dto.toString(), "index" to pageIndex)
      try {
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(PluginMethods.onStoryShown, arguments) }
      } catch (e: Exception) {
      }
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.context = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    this.context = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    this.context = binding.activity
  }

  override fun onDetachedFromActivity() {
    this.context = null
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The handler is set right after the channel is created, and the view factory shares the same
    // messenger so grid views can open their own channels.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, PluginConstants.channelName)
    channel.setMethodCallHandler(this)

    flutterPluginBinding.platformViewRegistry
      .registerViewFactory(PluginConstants.viewType, StoryGridViewFactory(messenger = flutterPluginBinding.binaryMessenger));
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The handler and the SDK listeners this plugin set are cleared, so nothing posts to this
    // channel after detach.
    channel.setMethodCallHandler(null)
    if (CyteZo.isConfigured) CyteZo.getInstance().run {
      // Identity checks clear only the listeners this plugin installed, leaving any replaced by
      // other code in place; the isConfigured guard keeps getInstance from being reached before
      // configure.
      if (eventListener === this@BraroNorPlugin.eventListener) eventListener = null
      if (storyCallback === actionListener) storyCallback = null
    }
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      PluginMethods.initialize          -> initialize(call, result)
      PluginMethods.setWidgetHeight     -> setWidgetHeight(call, result)
      PluginMethods.disposeSdk          -> disposeSdk(call, result)
      PluginMethods.setStartPosition    -> setStartPosition(call, result)
      PluginMethods.setWidgetVisibility -> setWidgetVisibility(call, result)
      PluginMethods.disposeWidget       -> disposeWidget(call, result)
      PluginMethods.getPlatformVersion  -> result.success("Android ${Build.VERSION.RELEASE}")
      PluginMethods.getWidgetHeight     -> {
        val sharedPrefs = context?.getSharedPreferences("cytezo-settings", Context.MODE_PRIVATE)
        // Arguments must arrive as a map holding the view id and widget type.
        val arguments = call.arguments as Map<*, *>

        val viewId = arguments[PluginConstants.viewId]
        val type = arguments[PluginConstants.widgetType]

        // widget types 2 to 5 keep their height under a different key
        val key = when (type) {
          2, 3, 4, 5 -> "flutter_grid_widget_height_$viewId"
          else -> "widget-$viewId-height"
        }
        // A missing preference and a missing context both fall back to -1.
        val height = sharedPrefs?.getInt(key, -1) ?: -1

        // Zero or negative means no stored height and is returned as null; a stored 240 is
        // returned as 240.0.
        if(height <= 0) {
          result.success(null)
        } else {
          result.success(height.toDouble())
        }
      }
      else                    -> result.notImplemented()
    }
  }

  private fun initialize(call: MethodCall, result: MethodChannel.Result) {
    val arguments = call.arguments as Map<String, String>

    val domain = arguments[PluginConstants.domain]
    val publicKey = arguments[PluginConstants.publicKey]
    // Region falls back to "EU" when Dart omits it.
    val region = arguments[PluginConstants.region] ?: "EU"


    // If the context, domain or public key is missing, nothing is configured but Dart still
    // receives success.
    if (this.context != null && domain != null && publicKey != null) {
      CyteZo.configure(this.context!!, publicKey, domain, Environment.fromString(region))

      // Listeners are attached only after configure, because they are set on the configured
      // instance.
      CyteZo.getInstance().eventListener = eventListener
      CyteZo.getInstance().storyCallback = actionListener
    }



    result.success(null)
  }

  private fun setWidgetVisibility(call: MethodCall, result: MethodChannel.Result) {
    try {
      val arguments = call.arguments as Map<*, *>
      // A value of 1 hides the controls and any other integer shows them; a missing or non-integer
      // value fails the cast and is reported through result.error.
      val visibility = arguments[PluginConstants.visibility] as Int

      CyteZo.getInstance().playbackController.setControlsVisibility(if(visibility == 1) ControlsVisibility.HIDDEN else ControlsVisibility.VISIBLE);
      result.success(null)
    }catch (e: Exception) {
      // The error code is the exception's toString, while the message and details are empty
      // strings.
      result.error(e.toString(), "", "")
    }
  }

  private fun setStartPosition(call: MethodCall, result: MethodChannel.Result) {
    try {
      val arguments = call.arguments as Map<*, *>
      // A value of 1 makes playback start from the beginning and any other integer continues where
      // it left off.
      val position = arguments[PluginConstants.startPosition] as Int

      CyteZo.getInstance().playbackController.setPlaybackMode(if(position == 1) PlaybackMode.FROM_BEGINNING else PlaybackMode.CONTINUE);
      result.success(null)
    }catch (e: Exception) {
      result.error(e.toString(), "", "")
    }
  }

  private fun setWidgetHeight(call: MethodCall, result: MethodChannel.Result) {
    try {
      val arguments = call.arguments as Map<*, *>

      // Slug is required and collectionTitle may be null; height must arrive as a Double, so an
      // integer from Dart fails the cast and lands in the catch.
      val slug = arguments[PluginConstants.slug] as String
      val collectionTitle = arguments[PluginConstants.collectionTitle] as String?
      val height = arguments[PluginConstants.height] as Double

      CyteZo.getInstance().showNotification(slug, collectionTitle, height)

      result.success(null)
    }catch (e: Exception) {
      result.error(e.toString(), "", "")
    }
  }

  private fun disposeWidget(call: MethodCall, result: MethodChannel.Result) {
    try {
      // The call arguments are ignored and only the shared playback controller is closed.
      CyteZo.getInstance().playbackController.close()
      result.success(null)
    }catch (e: Exception) {
      result.error(e.toString(), "", "")
    }
  }

  private fun disposeSdk(call: MethodCall, result: MethodChannel.Result) {
    try {
      // The SDK's presentation tracking runs first, before the listeners are detached.
      CyteZo.getInstance().trackPresented()
      // The SDK stops calling back to Dart until the next initialize sets the listeners again.
      CyteZo.getInstance().eventListener = null
      CyteZo.getInstance().storyCallback = null
      result.success(null)
    }catch (e: Exception) {
      result.error(e.toString(), "", "")
    }
  }
}

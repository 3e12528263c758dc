/*
 * Robolectric tests that drive the plugin through its method channels as Dart would: they send
 * calls on the plugin's channel or on a grid's own channel and record what the plugin sends back.
 * setUp attaches the plugin to an engine binding and an activity, installs a Dart-side handler
 * that logs each call into toDart and replies with answer, and then initializes the SDK against a
 * stub server. Helpers create grid platform views, load them and pump the main looper until Dart
 * has heard a result.
 */
package braronor

import android.content.ComponentName
import android.os.Build
import android.os.Looper.getMainLooper
import androidx.appcompat.app.AppCompatActivity
import androidx.room.MultiInstanceInvalidationService
import app.util.Analytics
import app.util.BundleKeys as Keys
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.slider.SliderActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import config.StoriesConfig
import cytezo.*
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import ixvanex.StoriesView
import ixvanex.WidgetLayout
import models.*
import models.ControlsVisibility.*
import models.PlaybackMode.*
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storypage.StoryPageJavaScriptInterface
import storypage.WidgetTracker
import stubserver.StubServer
import java.time.Duration

/** Dart's side, over the Flutter engine stand-in. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BraroNorPluginTest {
  /**
   * Each test gets its own stub server, set as the SDK's backend and stopped in tearDown.
   */
  private val server = StubServer.start().useForSdk()
  private val engine = FlutterPlugin.FlutterPluginBinding()
  private val toDart = ArrayList<Pair<String, Any?>>()
  /**
   * The reply of the Dart-side handler; the string "error" makes it answer with an error instead.
   */
  private var answer: Any? = 0
  /**
   * nanoTime gives each test instance a different account name.
   */
  private val account = "acc${System.nanoTime()}"
  private lateinit var activity: AppCompatActivity

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    // Room's multi-instance invalidation service is declared unbindable, so any bind to it fails
    // at once under Robolectric.
    shadowOf(activity.application).declareComponentUnbindable(ComponentName(activity, MultiInstanceInvalidationService::class.java))
    BraroNorPlugin().apply { onAttachedToEngine(engine); onAttachedToActivity(ActivityPluginBinding(activity)) }
    engine.binaryMessenger.dart["braronor"] = MethodChannel.MethodCallHandler { call, r ->
      toDart += call.method to call.arguments
      if (answer == "error") r.error("E", null, null) else r.success(answer)
    }
    // initialize must answer null on the plugin channel before any test runs.
    assertNull(call("initialize", "domain" to account, "publicKey" to "pk"))
  }

  @After fun tearDown() = server.stop()

  /** Dart calls [method] with [args]: the reply, or "error CODE". */
  private fun call(method: String, vararg args: Pair<String, Any?>, channel: String = "braronor"): Any? {
    // The reply is read right after send returns, so only a reply given synchronously is seen;
    // otherwise "none" remains.
    var reply: Any? = "none"
    engine.binaryMessenger.send(channel, method, mapOf(*args), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
    })
    return reply
  }

  private fun idle(until: () -> Boolean = { true }) {
    val end = System.currentTimeMillis() + 5000
    // Pumps the main looper in 100 ms steps until the condition holds or 5 s of wall time pass,
    // without failing on timeout, then idles one more second for follow-up tasks.
    while (!until() && System.currentTimeMillis() < end) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
  }

  /**
   * Builds the grid through the registered "braronor/story_grid" factory with the creation
   * arguments as a map.
   */
  private fun create(id: Int, vararg args: Pair<String, Any?>) =
    engine.platformViewRegistry.create("braronor/story_grid", activity, id, mapOf(*args)).getView() as StoriesView

  /** Flutter shows grid [view] [id], and Dart loads it. */
  private fun load(id: Int, view: StoriesView) = view.also {
    activity.setContentView(view)
    assertNull(call("load", channel = grid(id)))
    // Loading is complete for the test once Dart has received onStoriesLoaded or onError.
    idle { toDart.any { it.first == "onStoriesLoaded" || it.first == "onError" } }
  }

  private fun grid(id: Int) = "braronor/story_grid-$id"

  /**
   * nextStartedActivity also removes the intent from Robolectric's queue, so each call reads a
   * newer start.
   */
  private fun opened() = shadowOf(activity).nextStartedActivity.getBundleExtra(Keys.EXTRAS)!!

  @Test fun initializeConfiguresTheSdkAndPlatformVersionAnswers() {
    with(CyteZo.instance) {
      // The domain becomes the account id and the public key is stored in preferences.
      assertEquals(account to "pk", accountId to preferences.getString(Keys.apiKey(), null))
      assertTrue(eventListener != null && storyCallback != null)
      // With the base-URL property cleared, the default region's URL is expected.
      System.clearProperty("cytezo.baseUrl")
      assertEquals(Environment.EU.baseUrl, baseUrl)
    }
    // Passing region "US" switches the base URL to the US environment.
    call("initialize", "domain" to "us$account", "publicKey" to "pk", "region" to "US")
    assertEquals(Environment.US.baseUrl, CyteZo.instance.baseUrl)
    assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
  }

  @Test fun widgetHeightIsTheStoredOneOrNull() {
    // Type 3 reads flutter_grid_widget_height_<viewId> and type 1 reads widget-<viewId>-height, so
    // view 7 gives 120.0 and 80.0, and view 8, with nothing stored, gives null.
    CyteZo.instance.preferences.edit().putInt("flutter_grid_widget_height_7", 120).putInt("widget-7-height", 80).apply()
    val height = { view: Int, type: Int -> call("getWidgetHeight", "viewId" to view, "widgetType" to type) }
    assertEquals(listOf(120.0, 80.0, null), listOf(height(7, 3), height(7, 1), height(8, 3)))
  }

  @Test fun controlCallsReachTheSdkAndBadArgumentsAnswerAnError() {
    val log = ArrayList<Any>()
    // Records each playback call so the order of SDK calls can be compared.
    CyteZo.instance.fallbackPlaybackController = object : PlaybackController() {
      override fun setPlaybackMode(mode: PlaybackMode) { log += mode }
      override fun close() { log += "close" }
      override fun setControlsVisibility(controlsVisibility: ControlsVisibility) { log += controlsVisibility }
    }
    CyteZo.instance.notificationHandler = object : NotificationHandler {
      override fun show(title: String, message: String?, duration: Double) { log += "$title $message $duration" }
    }
    // Each method is given a wrong or non-numeric argument and must answer an error.
    for (method in listOf("setWidgetVisibility", "setStartPosition", "setWidgetHeight"))
      assertTrue(call(method, "height" to "x").toString().startsWith("error"))
    val replies = listOf(call("setWidgetVisibility", "visibility" to 1), call("setWidgetVisibility", "visibility" to 0),
      call("setStartPosition", "startPosition" to 1), call("setStartPosition", "startPosition" to 0),
      call("disposeWidget"), call("setWidgetHeight", "slug" to "sale", "collectionTitle" to "Deals", "height" to 3.0),
      call("disposeSdk"))
    assertEquals(List(7) { null }, replies)
    // Visibility 1 maps to HIDDEN and 0 to VISIBLE, start position 1 to FROM_BEGINNING and 0 to
    // CONTINUE, disposeWidget closes the player, and setWidgetHeight shows a notification of slug,
    // title and height.
    assertEquals(listOf(HIDDEN, VISIBLE, FROM_BEGINNING, CONTINUE, "close", "sale Deals 3.0"), log)
    assertEquals("presented", Analytics.instance.getValue(Keys.presentationState()))
    // disposeSdk clears both the SDK's event listener and story callback.
    assertTrue(CyteZo.instance.eventListener == null && CyteZo.instance.storyCallback == null)
  }

  @Test fun sdkEventsReachDartAndStoryActionWaitsForDartsAnswer() {
    load(1, create(1, "widgetId" to 101))
    // onStoriesLoaded carries the widget id and the stories as a JSON string.
    val loaded = toDart.first { it.first == "onStoriesLoaded" }.second as Map<*, *>
    val stories = JSONArray(loaded["stories"] as String)
    assertEquals(101L to listOf(1001, 1002, 1003, 1004), loaded["widgetId"] to List(4) { stories.getJSONObject(it).getInt("id") })
    assertEquals(1714557600000L, stories.getJSONObject(0).getLong("updated_at"))

    call("openStoryAt", "position" to 0, channel = grid(1))
    // The slider is built from the intent that openStoryAt started.
    val slider = Robolectric.buildActivity(SliderActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
    // post delivers a bridge message about story 1003 as the page would, then idles.
    val post = { name: String -> (shadowOf(slider.findViewById<CytezoWebView>(R.id.calbedex_me_web_view)).getJavascriptInterface(
      "CytezoBridge") as StoryPageJavaScriptInterface).postMessage(name, """{"story":1003}"""); idle() }
    idle()
    toDart.clear()
    // Answer 1 yields only onStoryAction, while 0 or an error also brings onStoryShown, so
    // toDart[2] is the shown event for answer 0 with index 2, story 1003 being third in the list.
    for (dart in listOf(1, 0, "error")) { answer = dart; post("storyAction") }
    post("close")
    assertEquals("onStoryAction onStoryAction onStoryShown onStoryAction onStoryShown onStoryClosed", toDart.joinToString(" ") { it.first })
    assertEquals(2, (toDart[2].second as Map<*, *>)["index"])

    load(2, create(2, "widgetId" to 999))
    // Widget 999 is unknown to the stub server, so loading reports onError carrying the HTTP 404.
    assertTrue(toDart.last().let { it.first == "onError" && "HTTP 404" in "${it.second}" })
  }

  @Test fun creationArgumentsConfigureTheGridWhoseHeightReachesDart() {
    val sizes = ArrayList<Any?>()
    // Collects what the plugin sends on grid 3's own channel, where the size message arrives.
    engine.binaryMessenger.dart[grid(3)] = MethodChannel.MethodCallHandler { c, _ -> sizes += c.method to c.arguments }
    // layoutMode 1 selects FIXED and 3 selects DYNAMIC.
    assertEquals(WidgetLayout.FIXED, create(4, "layoutMode" to 1).widgetLayout)
    val view = load(3, create(3, "layoutMode" to 3, "widgetId" to 202, "tags" to listOf("sport"),
      "customParams" to mapOf("lang" to "de"), "handle" to "mountain-trail", "playback" to 1, "urlPresentation" to 1,
      "changeMode" to 1, "mute" to 0, "customIntegrations" to mapOf("quiz" to mapOf("a" to 1)),
      "customAds" to listOf(mapOf("id" to 7, "advertiserName" to "Acme", "creativeType" to "video"))))
    assertEquals(WidgetLayout.DYNAMIC, view.widgetLayout)
    // The stored height is keyed by widget id 202 and must equal the size last sent to Dart.
    val height = CyteZo.instance.preferences.getInt("flutter_grid_widget_height_202", 0).toDouble()
    assertTrue(height > 0)
    assertEquals("size" to mapOf("size" to height), sizes.last())

    // openStoryAt answers "SUCCESS" and starts the player on widget 202's first story, 2003.
    assertEquals("SUCCESS", call("openStoryAt", "position" to 0, channel = grid(3)))
    val intent = shadowOf(activity).nextStartedActivity
    val extras = intent.getBundleExtra(Keys.EXTRAS)!!
    assertEquals(202L to 2003L, extras.getLong(Keys.WIDGET_ID) to extras.getLong("id"))
    // Tags come first, then the handle, then the custom parameters.
    assertEquals("tags=sport&handle=mountain-trail&lang=de", extras.getParcelable<StoriesConfig>(Keys.CONFIG)!!.toQueryString())
    // urlPresentation 1 becomes "external", changeMode 1 "single" and mute 0 "muted".
    assertEquals(listOf("external", "single", "muted"),
      listOf(Keys.URL_PRESENTATION_BEHAVIOUR, Keys.PLAYBACK_BEHAVIOUR, Keys.DEFAULT_SOUND_STATE).map { extras.getString(it) })
    (extras.getParcelableArray(Keys.CUSTOM_INTEGRATIONS)!!.single() as CustomIntegration).run { assertEquals("quiz {\"a\":1}", "$id $data") }
    // Only id, advertiser and creative type are passed; every other field carries the CustomAd
    // value expected here.
    assertEquals(CustomAd(7, "Acme", CreativeType.VIDEO, null, null, null, "", "", true, 5.0),
      extras.getParcelableArray(Keys.CUSTOM_ADS)!!.single())
    WidgetTracker.instance.trackSlide(2003, 2)
    assertNull(WidgetTracker.instance.getParams(2003)) // playback 1: restart when open
    // Dart never prefetches the template: the page fetches it, and its HTML holds the integration.
    val page = shadowOf(Robolectric.buildActivity(SliderActivity::class.java, intent).setup().get()
      .findViewById<CytezoWebView>(R.id.calbedex_me_web_view))
    // Waits until the page has loaded HTML through loadDataWithBaseURL.
    idle { page.lastLoadDataWithBaseURL != null }
    // The integration's data is embedded as the first element of a one-item array.
    assertTrue(page.lastLoadDataWithBaseURL.data.contains("window.storyDynamicData = [{\"quiz\":{\"a\":1}}][0];"))
  }

  @Test fun viewChannelLoadsUpdatesAndOpensOrAnswersAnError() {
    val channel = grid(5)
    val view = create(5, "widgetId" to 101)
    // updateConfig is accepted before the grid has loaded.
    assertNull(call("updateConfig", "tags" to listOf("news"), "lang" to "en", channel = channel))
    load(5, view)
    // Each open call is paired with the id in the intent it started, which opened() consumes.
    val replies = listOf("openStoryByHandle" to ("handle" to "sponsored"), "openStoryById" to ("id" to 1001),
      "openStoryAt" to ("position" to 1)).map { (method, arg) -> call(method, arg, channel = channel) to opened().getLong("id") }
    assertEquals(listOf("SUCCESS" to 1004L, "SUCCESS" to 1001L, "SUCCESS" to 1004L), replies)
    // Calls without their argument answer a distinct error code for each method.
    assertEquals(listOf("error HANDLE_UNDEFINED", "error ID_NOT_DEFINED", "error POSITION_NOT_DEFINED"),
      listOf("openStoryByHandle", "openStoryById", "openStoryAt").map { call(it, channel = channel) })
  }
}

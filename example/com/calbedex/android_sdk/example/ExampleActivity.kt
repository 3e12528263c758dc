package com.calbedex.android_sdk.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cytezo.CyteZo
import cytezo.Environment
import ixvanex.StoriesView

/**
 * The example app's screen: it configures the SDK, fetches the story template and shows one stories widget, loaded at once.
 */
class ExampleActivity : AppCompatActivity() {
    lateinit var storiesView: StoriesView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first, since every later CyteZo.instance call relies on the configured SDK.
        CyteZo.configure(this, "example-key", "example-account", Environment.EU)
        CyteZo.instance.fetchBaseHtmlTemplateIfNeeded()
        // The widget id is set before load(), which fetches that widget.
        storiesView = StoriesView(this).apply { widgetId = 101 }
        setContentView(storiesView)
        storiesView.load()
    }
}

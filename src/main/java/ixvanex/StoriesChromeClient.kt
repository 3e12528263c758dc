package ixvanex

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import unnamed.Logger

/**
 * The story pages' chrome client: their console goes to the SDK's log.
 */
internal class StoriesChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Logger.log("Page console: ${consoleMessage.message()}")
        // Returning true marks the message handled.
        return true
    }
}

/*
 * Set as a view's accessibility delegate, it adds a single custom action under the id
 * R.id.calbedex_accessibility_action and runs the lambda when a service performs that id.
 */
package ixvanex

import android.os.Bundle
import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import com.calbedex.android_sdk.R

/**
 * Offers [action] to accessibility services as a custom action named [label].
 */
internal class AccessibilityAction(private val label: String, private val action: () -> Unit) :
    AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.addAction(AccessibilityActionCompat(R.id.calbedex_accessibility_action, label))
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        // Other ids, such as click or scroll, take the default handling, so the view's standard
        // actions keep working.
        if (action != R.id.calbedex_accessibility_action)
            return super.performAccessibilityAction(host, action, args)
        // This calls the lambda field; the Int parameter of the same name is only the requested
        // id.
        this.action()
        return true
    }
}

/*
 * An accessibility delegate for a view: it advertises a labelled click action and, when that click
 * is performed, runs the supplied lambda instead of the view's own click handling.
 */
package storypage

import android.os.Bundle
import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.fragment.app.Fragment

/**
 * Names a page's control's click for screen readers as [label], and runs [action] for it.
 */
internal class ActionDelegate(
    page: Fragment,
    private val label: String,
    private val action: () -> Unit
) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Reusing the standard click id with a label lets screen readers announce that label for
        // the view's click.
        info.addAction(AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, label))
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        // Other actions keep their default handling; the click returns true without calling super,
        // so the view's own click listener does not run.
        if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) return super.performAccessibilityAction(host, action, args)
        this.action()
        return true
    }
}

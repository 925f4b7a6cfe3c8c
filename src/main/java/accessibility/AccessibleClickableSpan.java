/*
 * A clickable text span that answers a tap by performing an action on an accessibility node and
 * passing this span's id along in a Bundle.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibleClickableSpan extends ClickableSpan {
    private final int spanId;
    private final AccessibilityNodeInfoCompat owner;
    private final int virtualId;

    public AccessibleClickableSpan(int spanId, AccessibilityNodeInfoCompat owner, int virtualId) {
        this.spanId = spanId;
        this.owner = owner;
        this.virtualId = virtualId;
    }

    @Override
    public void onClick(View widget) {
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        // virtualId is passed as the action id, and spanId travels in arguments under the
        // ACCESSIBILITY_CLICKABLE_SPAN_ID key.
        this.owner.performAction(this.virtualId, arguments);
    }
}

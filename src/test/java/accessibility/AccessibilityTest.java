/*
 * Robolectric tests for the accessibility helpers. The first test checks that a
 * NodeProviderCompat's framework provider forwards each call to the overridable methods and
 * converts results. It also checks the defaults when nothing is overridden and that an object
 * given to the constructor is returned unchanged. The other tests check that an
 * AccessibleClickableSpan click performs its action on its owner node, and that the record helpers
 * write max scroll values into a framework event.
 */
package accessibility;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accessibility pieces. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {

    @Test
    public void frameworkCallsReachTheOverridableMethods() {
        final AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
        // Records the view id, action and "n" argument that performVirtualAction receives, for the
        // check after performAction.
        final int[] action = new int[3];
        NodeProviderCompat compat = new NodeProviderCompat() {
            @Override
            public AccessibilityNodeInfoCompat createNodeInfo(int virtualViewId) {
                return virtualViewId == 3 ? node : null;
            }

            @Override
            public List<AccessibilityNodeInfoCompat> findNodesByText(String text, int virtualViewId) {
                return "menu".equals(text) ? Arrays.asList(node, node) : null;
            }

            @Override
            public AccessibilityNodeInfoCompat findFocusedNode(int focusType) {
                return node;
            }

            @Override
            public boolean performVirtualAction(int virtualViewId, int act, Bundle arguments) {
                action[0] = virtualViewId;
                action[1] = act;
                action[2] = arguments.getInt("n");
                return true;
            }
        };
        // The framework provider's calls must reach the overrides, with compat nodes unwrapped. Id
        // 3 yields the node and 4 yields null, "menu" yields a two-element list and other text
        // yields null, and performAction(5, click, n=9) records {5, click, 9}.
        AccessibilityNodeProvider provider = (AccessibilityNodeProvider) compat.getProvider();
        assertSame(node.unwrap(), provider.createAccessibilityNodeInfo(3));
        assertNull(provider.createAccessibilityNodeInfo(4));
        assertEquals(2, provider.findAccessibilityNodeInfosByText("menu", 1).size());
        assertNull(provider.findAccessibilityNodeInfosByText("other", 1));
        assertSame(node.unwrap(), provider.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
        Bundle arguments = new Bundle();
        arguments.putInt("n", 9);
        assertTrue(provider.performAction(5, AccessibilityNodeInfo.ACTION_CLICK, arguments));
        assertEquals(Arrays.toString(new int[] {5, AccessibilityNodeInfo.ACTION_CLICK, 9}), Arrays.toString(action));

        // With nothing overridden, the provider yields no node and no focus, and performAction
        // returns false.
        NodeProviderCompat plain = new NodeProviderCompat();
        AccessibilityNodeProvider defaults = (AccessibilityNodeProvider) plain.getProvider();
        assertNull(defaults.createAccessibilityNodeInfo(1));
        assertNull(defaults.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
        assertFalse(defaults.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null));
        Object given = new Object();
        assertSame(given, new NodeProviderCompat(given).getProvider());
    }

    @Test
    public void clickableSpanPerformsItsActionOnTheOwnerNode() {
        AccessibilityNodeInfoCompat owner = AccessibilityNodeInfoCompat.obtain();
        // Clicking the span must perform action 0x0102 on the owner node, as the Robolectric
        // shadow's list of performed actions shows.
        new AccessibleClickableSpan(12, owner, 0x0102).onClick(new View(RuntimeEnvironment.getApplication()));
        assertTrue(shadowOf(owner.unwrap()).getPerformedActions().contains(0x0102));
    }

    @Test
    public void recordValuesPassThrough() {
        AccessibilityEvent record = AccessibilityEvent.obtain();
        // The static setters must write through to the framework record, so its getters return 120
        // and 480.
        AccessibilityRecordCompat.setRecordMaxScrollX(record, 120);
        AccessibilityRecordCompat.setRecordMaxScrollY(record, 480);
        assertEquals(120, record.getMaxScrollX());
        assertEquals(480, record.getMaxScrollY());
    }
}

/*
 * Bridges the framework AccessibilityNodeProvider to compat node objects. The no-argument
 * constructor builds a FrameworkNodeProvider whose callbacks call back into this object's
 * overridable methods and unwrap the AccessibilityNodeInfoCompat results into framework nodes. The
 * base methods return null or false, so a subclass that overrides them supplies the real nodes,
 * search results, focus and actions. getProvider returns whichever provider object this instance
 * holds.
 */
package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

public class NodeProviderCompat {
    /**
     * Typed as Object so the second constructor can store any provider as given. Only the
     * no-argument constructor guarantees a FrameworkNodeProvider.
     */
    private final Object provider;

    /**
     * Adds focus lookup on top of the adapter's node creation, text search and action handling.
     */
    static class FrameworkNodeProvider extends NodeProviderAdapter {
        FrameworkNodeProvider(NodeProviderCompat compat) {
            super(compat);
        }

        @Override
        public AccessibilityNodeInfo findFocus(int focused) {
            AccessibilityNodeInfoCompat compat = this.owner.findFocusedNode(focused);
            return compat == null ? null : compat.unwrap();
        }
    }

    static class NodeProviderAdapter extends AccessibilityNodeProvider {
        final NodeProviderCompat owner;

        NodeProviderAdapter(NodeProviderCompat compat) {
            this.owner = compat;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            AccessibilityNodeInfoCompat compat = this.owner.createNodeInfo(virtualViewId);
            // A null compat node becomes a null framework node instead of failing on unwrap.
            return compat == null ? null : compat.unwrap();
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
            List<AccessibilityNodeInfoCompat> compats = this.owner.findNodesByText(text, virtualViewId);
            // A null list from findNodesByText is returned as null, not as an empty list.
            // Otherwise each node is unwrapped and kept in the original order.
            if (compats == null) {
                return null;
            }
            List<AccessibilityNodeInfo> result = new ArrayList<>();
            int infoCount = compats.size();
            for (int i = 0; i < infoCount; i++) {
                result.add(compats.get(i).unwrap());
            }
            return result;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            return this.owner.performVirtualAction(virtualViewId, action, arguments);
        }
    }

    public NodeProviderCompat() {
        this.provider = new FrameworkNodeProvider(this);
    }

    public NodeProviderCompat(Object provider) {
        this.provider = provider;
    }

    public AccessibilityNodeInfoCompat createNodeInfo(int virtualViewId) {
        return null;
    }

    public List<AccessibilityNodeInfoCompat> findNodesByText(String text, int virtualViewId) {
        return null;
    }

    public AccessibilityNodeInfoCompat findFocusedNode(int focusType) {
        return null;
    }

    public Object getProvider() {
        return this.provider;
    }

    public boolean performVirtualAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }
}

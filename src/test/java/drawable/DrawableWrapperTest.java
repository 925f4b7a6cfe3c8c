/*
 * Checks that DrawableWrapper forwards sizes, bounds, alpha, level, mirroring and visibility to
 * the drawable it holds. It also checks that the inner drawable's invalidations reach the
 * wrapper's own callback, and that the callback registration moves when the inner drawable is
 * replaced.
 */
package drawable;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Every call to the wrapper reaches the drawable it wraps. */
@RunWith(RobolectricTestRunner.class)
public class DrawableWrapperTest {

    @Test
    public void callsAreForwardedToTheWrappedDrawable() {
        // A 24x16 bitmap gives the inner drawable nonzero intrinsic sizes for the wrapper to
        // report.
        BitmapDrawable inner = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888));
        DrawableWrapper wrapper = new DrawableWrapper(inner);
        assertSame(inner, wrapper.getDrawable());
        assertEquals(inner.getIntrinsicWidth(), wrapper.getIntrinsicWidth());
        assertEquals(inner.getIntrinsicHeight(), wrapper.getIntrinsicHeight());

        wrapper.setBounds(1, 2, 30, 40);
        assertEquals(new Rect(1, 2, 30, 40), inner.getBounds());
        wrapper.setAlpha(77);
        assertEquals(77, inner.getAlpha());
        wrapper.setLevel(500);
        assertEquals(500, inner.getLevel());
        wrapper.setAutoMirrored(true);
        assertTrue(inner.isAutoMirrored());
        assertTrue(wrapper.isAutoMirrored());

        final int[] invalidated = new int[1];
        wrapper.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { invalidated[0]++; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });
        // The test callback is set only on the wrapper, so this count reaches 1 only if the inner
        // drawable's callback is the wrapper and the wrapper relays the invalidation.
        inner.invalidateSelf();
        assertEquals(1, invalidated[0]);

        // True means visibility changed, here from visible to hidden, and the hidden state must
        // also show on the inner drawable.
        assertTrue(wrapper.setVisible(false, false));
        assertTrue(!inner.isVisible());

        GradientDrawable next = new GradientDrawable();
        wrapper.setDrawable(next);
        // After the swap the wrapper is the new drawable's callback, and the old drawable no
        // longer has one, so it can no longer invalidate the wrapper.
        assertSame(wrapper, next.getCallback());
        assertEquals(null, inner.getCallback());
    }
}

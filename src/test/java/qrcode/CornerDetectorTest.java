/*
 * Checks CornerDetector on a BitMatrix holding one filled block around the centre, comparing the
 * four reported corners within two pixels. It also checks that an empty matrix, or an 8x8 one,
 * raises NotFoundException.
 */
package qrcode;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The corners of the black region around the image's centre. */
public class CornerDetectorTest {

    private static boolean near(ResultPoint point, float x, float y) {
        // Accepts a point within two pixels of (x, y) on each axis.
        return Math.abs(point.getX() - x) <= 2 && Math.abs(point.getY() - y) <= 2;
    }

    @Test
    public void detectGivesTheFourCornersOfTheCentralRegion() throws Exception {
        BitMatrix image = new BitMatrix(100, 100);
        // Starting at (30, 40) with width 41 and height 21, the block covers x 30 to 70 and y 40
        // to 60 inclusive, including the centre (50, 50). The expected corners are those extremes.
        image.setRegion(30, 40, 41, 21);
        ResultPoint[] corners = new CornerDetector(image).detect();
        assertEquals(4, corners.length);
        assertTrue(near(corners[0], 30, 40));
        assertTrue(near(corners[1], 30, 60));
        assertTrue(near(corners[2], 70, 40));
        assertTrue(near(corners[3], 70, 60));
    }

    @Test
    public void noRegionOrTooSmallAnImageIsNotFound() throws Exception {
        try {
            new CornerDetector(new BitMatrix(100, 100)).detect();
            fail();
        } catch (NotFoundException expected) {
        }
        try {
            // The 8x8 matrix is already refused by the constructor, before detect is ever called.
            new CornerDetector(new BitMatrix(8, 8));
            fail();
        } catch (NotFoundException expected) {
        }
    }
}

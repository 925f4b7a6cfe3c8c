/*
 * detect copies the constructor's starting square into locals. It then pushes the sides outward in
 * the order right, bottom, left, top, and repeats the passes until no side meets black. From each
 * corner of the resulting box it walks ever-longer diagonals inward until it hits a black pixel.
 * computeCorners then shifts the four pixels by one unit each. NotFoundException is thrown
 * whenever a side reaches the image edge or a corner search finds no black.
 */
package qrcode;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * Grows a rectangle around a start position until all of its borders are white,
 * then locates a black point near each of the rectangle's four corners.
 */
public final class CornerDetector {
    private final int height;
    private final int width;
    private final BitMatrix image;
    /**
     * Edges of the starting square, as inclusive pixel indices. detect works on copies of them, so
     * one instance can run detect again from the same start.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public CornerDetector(BitMatrix image) throws NotFoundException {
        // Starts from the image centre with initSize 10. A 100x100 image gives left 45, right 55,
        // top 45 and bottom 55.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public CornerDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        // Integer halving rounds odd sizes down: initSize 7 gives halfSize 3 and a square 7 pixels
        // across, while initSize 10 gives 11 pixels across.
        int halfSize = initSize / 2;
        this.left = x - halfSize;
        this.right = x + halfSize;
        this.top = y - halfSize;
        this.bottom = y + halfSize;
        // The square must lie wholly inside the image; bottom and right use >= because they are
        // pixel indices.
        if (top < 0 || left < 0 || bottom >= height || right >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Returns the points in the order topLeft, bottomLeft, topRight, bottomRight, each moved by
     * one pixel. When bottomRight's x is below width / 2, the first set of offsets applies.
     * Otherwise each point moves one pixel toward the box's interior, so a topLeft at (20, 30)
     * becomes (21, 31).
     */
    private ResultPoint[] computeCorners(ResultPoint bottomRight, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint topLeft) {
        float px = width / 2.0f;
        float brX = bottomRight.getX();
        float brY = bottomRight.getY();
        float blX = bottomLeft.getX();
        float blY = bottomLeft.getY();
        float trX = topRight.getX();
        float trY = topRight.getY();
        float tlX = topLeft.getX();
        float tlY = topLeft.getY();
        if (brX < px) {
            return new ResultPoint[]{
                    new ResultPoint(tlX - 1, tlY + 1),
                    new ResultPoint(blX + 1, blY + 1),
                    new ResultPoint(trX - 1, trY - 1),
                    new ResultPoint(brX + 1, brY - 1)
            };
        }
        return new ResultPoint[]{
                new ResultPoint(tlX + 1, tlY + 1),
                new ResultPoint(blX + 1, blY - 1),
                new ResultPoint(trX - 1, trY + 1),
                new ResultPoint(brX - 1, brY - 1)
        };
    }

    /**
     * Returns true if any pixel from start to end is black, on the row y = fixed
     * when horizontal is true, or on the column x = fixed otherwise.
     */
    private boolean hasBlackAlongLine(int start, int end, int fixed, boolean horizontal) {
        // Both bounds are inclusive, and start is reused as the loop cursor.
        if (horizontal) {
            for (; start <= end; start++) {
                if (image.get(start, fixed)) {
                    return true;
                }
            }
        } else {
            for (; start <= end; start++) {
                if (image.get(fixed, start)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ResultPoint findBlackPointOnLine(float fromX, float fromY, float toX, float toY) {
        // Takes round(distance) samples evenly from the start point toward the end point, and
        // never samples the end itself. From (10, 20) to (12, 22) the distance 2.83 rounds to 3,
        // giving samples (10, 20), (11, 21) and (11, 21). The callers' diagonals are at least √2
        // long, so len is at least 1.
        int len = MathUtils.round(MathUtils.distance(fromX, fromY, toX, toY));
        float dx = (toX - fromX) / len;
        float dy = (toY - fromY) / len;
        for (int i = 0; i < len; i++) {
            int x = MathUtils.round(fromX + i * dx);
            int y = MathUtils.round(fromY + i * dy);
            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }
        return null;
    }

    /**
     * Grows the rectangle until all of its borders are white and returns
     * points near its four corners.
     *
     * @return {@link ResultPoint}{@code []} with the corner points
     * @throws NotFoundException if a border reaches the image edge or no
     * black point is found near a corner
     */
    public ResultPoint[] detect() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;

        boolean failed = false;

        boolean aBlackPointFoundOnBorder = true;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;
        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;

        // Passes repeat while any side moved past black in the last pass, because widening one
        // side lengthens the borders the other sides test.
        while (aBlackPointFoundOnBorder) {
            aBlackPointFoundOnBorder = false;

            // .....
            // .   |
            // .....
            // Right
            boolean blackOnRight = true;
            // Until this side first meets black, it keeps stepping over white columns to reach the
            // shape. After that it stops at the first all-white column and leaves right on it.
            while ((blackOnRight || !atLeastOneBlackPointFoundOnRight) && right < width) {
                blackOnRight = hasBlackAlongLine(top, bottom, right, false);
                if (blackOnRight) {
                    right++;
                    atLeastOneBlackPointFoundOnRight = true;
                    aBlackPointFoundOnBorder = true;
                } else if (!atLeastOneBlackPointFoundOnRight) {
                    right++;
                }
            }
            // right reached width either because black ran to the edge or because this side never
            // met black; both cases fail.
            if (right >= width) {
                failed = true;
                break;
            }

            // .....
            // .   .
            // .___.
            // Bottom
            boolean blackOnBottom = true;
            while ((blackOnBottom || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
                blackOnBottom = hasBlackAlongLine(left, right, bottom, true);
                if (blackOnBottom) {
                    bottom++;
                    atLeastOneBlackPointFoundOnBottom = true;
                    aBlackPointFoundOnBorder = true;
                } else if (!atLeastOneBlackPointFoundOnBottom) {
                    bottom++;
                }
            }
            if (bottom >= height) {
                failed = true;
                break;
            }

            // .....
            // |   .
            // .....
            // Left
            boolean blackOnLeft = true;
            // Left and top move toward lower indices, so they fail by dropping below zero rather
            // than by reaching width or height.
            while ((blackOnLeft || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
                blackOnLeft = hasBlackAlongLine(top, bottom, left, false);
                if (blackOnLeft) {
                    left--;
                    atLeastOneBlackPointFoundOnLeft = true;
                    aBlackPointFoundOnBorder = true;
                } else if (!atLeastOneBlackPointFoundOnLeft) {
                    left--;
                }
            }
            if (left < 0) {
                failed = true;
                break;
            }

            // .___.
            // .   .
            // .....
            // Top
            boolean blackOnTop = true;
            while ((blackOnTop || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
                blackOnTop = hasBlackAlongLine(left, right, top, true);
                if (blackOnTop) {
                    top--;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnTop = true;
                } else if (!atLeastOneBlackPointFoundOnTop) {
                    top--;
                }
            }
            if (top < 0) {
                failed = true;
                break;
            }
        }

        if (failed) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Caps how long the diagonals may grow for each corner.
        int maxWidth = right - left;

        ResultPoint bottomLeftPoint = null;
        // Diagonal i runs from i pixels up the left edge to i pixels along the bottom edge. When i
        // is 1 it samples only (left, bottom - 1), and each longer diagonal sweeps further inward
        // until a black pixel turns up.
        for (int i = 1; bottomLeftPoint == null && i < maxWidth; i++) {
            bottomLeftPoint = findBlackPointOnLine(left, bottom - i, left + i, bottom);
        }
        if (bottomLeftPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topLeftPoint = null;
        for (int i = 1; topLeftPoint == null && i < maxWidth; i++) {
            topLeftPoint = findBlackPointOnLine(left, top + i, left + i, top);
        }
        if (topLeftPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topRightPoint = null;
        for (int i = 1; topRightPoint == null && i < maxWidth; i++) {
            // The right-hand corners mirror the left-hand search and step inward from right.
            topRightPoint = findBlackPointOnLine(right, top + i, right - i, top);
        }
        if (topRightPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint bottomRightPoint = null;
        for (int i = 1; bottomRightPoint == null && i < maxWidth; i++) {
            bottomRightPoint = findBlackPointOnLine(right, bottom - i, right - i, bottom);
        }
        if (bottomRightPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The arguments go in bottom-right-first order, which differs from the order of the
        // returned array.
        return computeCorners(bottomRightPoint, bottomLeftPoint, topRightPoint, topLeftPoint);
    }
}

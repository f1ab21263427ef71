/*
 * Renders a 170x170 off-screen canvas as a textured quad into a width x height ARGB pixel array,
 * under a rotation about the view axis or an animated transform, followed by a perspective
 * projection. prepareBuffer, renderSource and copyPixels fill the canvas and copy its rows into
 * texture. setAngle, playAnimation and stepAnimation rebuild rotation and inverseRotation, then
 * call rasterize. rasterize projects the four canvas corners through projectPoint, has
 * rasterizeEdge record each row's span and texture coordinates, and fills pixels span by span.
 * draw blits the source directly for right angles when antiAlias is false, and otherwise blits
 * pixels, so pixels only change when rasterize runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 170x170 image that can be drawn rotated or projected in perspective,
 * with animated 3D transforms.
 */
public final class PerspectiveSprite {
    /** Output size. */
    private int width;
    private int height;
    /**
     * Drawing offset.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Source image.
     */
    private Image source;

    /**
     * Off-screen canvas sampled as texture.
     */
    private Image buffer;

    /**
     * Output buffer of width x height pixels.
     */
    private int[] pixels;
    /**
     * Pixel rows of the canvas.
     */
    private int[][] texture;
    /**
     * All zeros; it is copied over the cleared parts of pixels, and drawRGB with alpha processing
     * shows zero as fully transparent.
     */
    private int[] blankRow;
    /**
     * Per-row span tables written by rasterizeEdge: the outermost output x on each row, with
     * texture coordinates at both ends in leftU/leftV and rightU/rightV, one entry per output row.
     */
    private int[] leftEdge;
    private int[] rightEdge;
    private int[] leftU, leftV;
    private int[] rightU, rightV;

    /**
     * translation holds the projection built once by buildProjection; rotation and inverseRotation
     * come from setAngle or from the running animation.
     */
    private Matrix4 translation = new Matrix4();
    private Matrix4 rotation = new Matrix4();
    private Matrix4 inverseRotation = new Matrix4();

    /**
     * Current animation, or null.
     */
    private Animation animation;
    /**
     * Only setAngle assigns these, and it sets both to the same value; projectPoint chooses its
     * path from targetAngle, while draw and the point helpers use currentAngle.
     */
    private int currentAngle;
    private int targetAngle;

    /**
     * Scratch homogeneous vector shared by projectPoint and projectPointF; its z after projection
     * becomes their return value.
     */
    private float[] vec = new float[4];

    /**
     * @param renderWidth 2D-Sprite's width.
     * @param renderHeight 2D-Sprite's height.
     * @param offsetX drawing reference X.
     * @param offsetY drawing reference Y.
     */
    public PerspectiveSprite(int renderWidth, int renderHeight, int offsetX, int offsetY) {
        this.width = renderWidth;
        this.height = renderHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        // pixels stays all zero until the first setAngle or playAnimation, because the constructor
        // never rasterizes.
        allocate();
        buildProjection();
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Play an animation.
     * @param animType 0 or 1
     * @see #stopAnimation()
     */
    public final void playAnimation(int animType) {
        switch (animType) {
        case 0: {
            animation = new Animation(this, 3);

            animation.axis[1] = 1;

            animation.keyAngles[0] = -10 * 48; animation.keyAngles[1] = -1 * 48;
            animation.stepCounts[0] = 30; animation.stepCounts[1] = 3;

            float[] a = animation.keyVectors[0];
            // The first key vector's x grows with the room right of the offset: width 240 and
            // offsetX 20 give 2*220/240 + 0.5 ≈ 2.33.
            a[0] = (float) (2 * (width - offsetX)) / (float) (width) + 0.5f;
            a[2] = -3f;
            float[] c = animation.keyVectors[1];
            c[0] = -0.5f;
            c[2] = -0.5f;
        } break;
        case 1: {
            animation = new Animation(this, 3);

            animation.pivot[1] = 0;
            animation.axis[2] = 1;

            animation.keyAngles[0] = -5 * 40; animation.keyAngles[1] = -2.5f * 40; animation.keyAngles[2] = 0 * 40;
            animation.stepCounts[0] = 20; animation.stepCounts[1] = 20;

            float[] a = animation.keyVectors[0];
            // Mirrors case 0 on the other side: width 240 and offsetX 20 give about -2.33.
            a[0] = (float) (-2 * (width - offsetX)) / (float) (width) - 0.5f;
            a[2] = -0.5f;
            float[] b = animation.keyVectors[1];
            b[2] = -0.5f;
        } break;
        // An unknown type throws before any animation field is replaced, so a running animation is
        // left as it was.
        default: throw new IllegalArgumentException("Invalid animation (" + animType + ").");
        }

        // The first frame's matrices are applied and rasterized at once, so the output changes on
        // this call rather than on the first stepAnimation.
        animation.start();
        animation.applyTransforms(rotation, inverseRotation);
        rasterize();
    }

    /**
     * Step one frame to next for an active animation.
     * On the animation end (means hasNextFrame == false), the animation is
     * stopped and the current angle is applied again.
     */
    public final void stepAnimation() {
        if(!isAnimating()) throw new IllegalStateException("No animation started.");

        // The frame advances before its matrices are applied, so each call shows the next frame.
        animation.nextFrame();
        animation.applyTransforms(rotation, inverseRotation);

        // On the last frame, stopAnimation runs setAngle, which already rasterizes the plain
        // angle; the rasterize below repeats that image.
        if (!animation.hasNextFrame()) stopAnimation();
        rasterize();
    }

    /**
     * Stop the animation: forget it and restore the current angle.
     */
    public final void stopAnimation() {
        // setAngle runs while animation is still set; this is harmless because isAnimating is
        // false once no frames remain.
        setAngle(currentAngle);
        animation = null;
    }

    public final boolean isAnimating() {
        return ((animation != null) && (animation.hasNextFrame()));
    }

    /**
     * Allocate the buffers used for rasterization.
     */
    private void allocate() {
        leftEdge = new int[height];
        rightEdge = new int[height];
        leftU = new int[height];
        leftV = new int[height];
        rightU = new int[height];
        rightV = new int[height];
        pixels = new int[width * height];
        // Indexed [y][x] and fixed at 170x170 whatever the output size, matching the canvas.
        texture = new int[170][170];
        blankRow = new int[width];
        for (int i = width - 1; i >= 0; --i) blankRow[i] = 0;
    }

    private void buildProjection() {
        // With fov 90, m11 below is 1/tan(45°) = 1; near 0.1 and far 20 fill the depth rows of a
        // standard perspective matrix.
        float aspectRatio = (float) width / (float) height, 
              fov = 90, 
              far = 20, 
              near = 0.1f;

        float depth = far - near;
        Matrix4 m = new Matrix4();
        float[] f = new float[] {
             1,0,0,                                       0,
             0,1,0,                                       0,
             0,0,-(near + far) / depth, -2 * near * far / depth,
             0,0,-1,                                      0,
        };

        // Bisects a scale t between 0 and 2 applied to both axis scales.
        float low = 0, high = 2;

        float[] testPoint = new float[4];
        float m11 = (float) (1 / Math.tan(fov * Math.PI / 360));
        // Binary search for the scale that puts the left edge of the plane
        // 85 pixels left of the center.
        for( ; ; ) {
            testPoint[0] = -1;
            testPoint[1] = 0;
            testPoint[2] = -1;
            testPoint[3] = 1;
            float t = (low + high) / 2;
            f[0] = t * m11 / aspectRatio;
            f[5] = t * m11;

            m.setElements(f);
            m.transform(testPoint);

            int r;
            // The point (-1, 0, -1) transforms to w = 1 and x = -t/aspect, which lands t*height/2
            // pixels left of centre; the loop stops once that rounds to 85. For height 170, t = 1.
            if ((r = MathUtil.round((testPoint[0] * ((float) width) / (2.0f * testPoint[3])) + 85.0f)) == 0) break;
            // A positive r means the edge is not yet 85 pixels left, so the scale must grow.
            if (r > 0) low = t;
            else high = t;
        }

        // Converts the pixel gap between a centred canvas and one placed at the offset into canvas
        // units of 2/170 per pixel: width 240 and offsetX 20 give (35 - 20) * 2 / 170 ≈ 0.18.
        float x = (float) ((((width - 170) / 2) - offsetX) * 2) 
                / 170f;
        float y = (float) ((((height - 170) / 2) - offsetY) * 2) 
                / 170f;
        translation.set(m);
        translation.translate(-x, -y, 0);
    }

    public final void prepareBuffer(Image image, int bgColor) {
        source = image;
        // The canvas is created on the first call only; later calls refill it with bgColor.
        if (buffer == null) buffer = Image.createImage(170, 
                                                       170);

        Graphics g = buffer.getGraphics();
        g.setColor(bgColor);
        g.fillRect(0, 0, 170, 170);
        // Refreshes texture, but pixels keeps the old image until the next setAngle or animation
        // step.
        renderSource();
    }

    public final void renderSource() {
        Graphics g = buffer.getGraphics();
        g.drawImage(source, 0, 0, 0);
        copyPixels();
    }

    /**
     * Drawing through this Graphics changes texture only after copyPixels, and pixels only after a
     * later rasterize.
     */
    public final Graphics beginDraw() {
        Graphics g = buffer.getGraphics();
        g.translate(-0, -0);
        g.setClip(0, 0, 170, 170);

        return g;
    }

    public final void copyPixels() {
        for (int y = 170 - 1; y >= 0; --y) {
            // Each getRGB call fills one texture row, because texture is an array of separate
            // rows.
            buffer.getRGB(texture[y], 0, 170, 0, y, 170, 1);
        }
    }

    public final void setAngle(int angle) {
        targetAngle = angle;
        currentAngle = angle;

        rotation.setIdentity();
        // Both rotations turn about the z axis, by opposite angles.
        rotation.rotate(angle, 0, 0, 1);
        inverseRotation.setIdentity();
        inverseRotation.rotate(-angle, 0, 0, 1);

        rasterize();
    }

    public final int getAngle() {
        return currentAngle;
    }

    /**
     * This and the next two helpers use currentAngle through MathUtil only, ignoring the
     * projection and any animation.
     */
    public final void transformPoint(Point input, Point output) {
        MathUtil.rotatePoint(currentAngle, input, output);
    }

    public final void toWorld(Vec2 input, Vec2 output) {
        MathUtil.rotateVector(currentAngle, input, output);
    }

    public final void inverseTransformPointF(Vec2 input, Vec2 output) {
        MathUtil.unrotateVector(currentAngle, input, output);
    }

    /**
     * Convert a point on the 170x170 canvas into output coordinates.
     * 
     * @return true if the transformed point has a negative depth; always
     * false for the plain right-angle case.
     */
    public final boolean projectPoint(Point input, Point output) {
        // If not animating, point calculation doesn't require extensive
        // algorithm.
        if (isAnimating() || (targetAngle != 0 && targetAngle != 90 && targetAngle != 180 && targetAngle != 270)) {
            // Maps canvas pixels to -1..1 (x 0 → -1, 85 → 0, 170 → 1) at z = -1, the depth
            // buildProjection calibrated.
            vec[0] = (2f * (float) (input.x - 85)) / 170f;
            vec[1] = (2f * (float) (input.y - 85)) / 170f;
            vec[2] = -1;
            vec[3] =  1;

            // Rotation comes first, then projection; the divide by vec[3] below finishes the
            // perspective step.
            inverseRotation.transform(vec);
            translation.transform(vec);

            output.x = MathUtil.round((vec[0] * (float) width / (2 * vec[3])) + (float) (width / 2));
            output.y = MathUtil.round((vec[1] * (float) height / (2 * vec[3])) + (float) (height / 2));
        }
        else    {
            // Right-angle path with a 1:1 mapping: at 90, the canvas corner (0, 0) goes to (0,
            // 170) before the offset is added.
            switch (targetAngle) {
                case 0: {
                    // Each case reads input before writing output, so input and output may be the
                    // same Point, as rasterize relies on.
                    output.copy(input);
                } break;
                case 180: {
                    output.set(170 - input.x, 170 - input.y);
                } break;
                case 90: {
                    output.set(input.y, 170 - input.x);
                } break;
                case 270: {
                    output.set(170 - input.y, input.x);
                } break;
            }

            // The offset is added only here; on the matrix path it is already part of translation.
            output.translate(offsetX, offsetY);
            return false;
        }

        // True when the projected z is negative.
        return (vec[2] < 0);
    }

    /**
     * Same as projectPoint but in floats, with no rounding of the result.
     */
    public final boolean projectPointF(Vec2 input, Vec2 output) {
        if (isAnimating() || (targetAngle != 0 && targetAngle != 90 && targetAngle != 180 && targetAngle != 270)) {
            vec[0] = (2f * (input.x - 85f)) / 170f;
            vec[1] = (2f * (input.y - 85f)) / 170f;
            vec[2] = -1f;
            vec[3] = 1f;

            inverseRotation.transform(vec);
            translation.transform(vec);

            output.x = (vec[0] * (float) width / (2f * vec[3])) + (float) (width / 2);
            output.y = (vec[1] * (float) height / (2f * vec[3])) + (float) (height / 2);
        }
        else    {
            switch (targetAngle) {
                case 0: {
                    output.copy(input);
                } break;
                case 180: {
                    output.set(170 - input.x, 170 - input.y);
                } break;
                case 90: {
                    output.set(input.y, 170 - input.x);
                } break;
                case 270: {
                    output.set(170 - input.y, input.x);
                } break;
            }

            output.translate(offsetX, offsetY);
            return false;
        }

        return (vec[2] < 0);
    }

    /**
     * Paint the sprite.
     *
     * @param x drawing position X.
     * @param y drawing position Y.
     * @param antiAlias always draw the rasterized pixels.
     */
    public final void draw(Graphics g, int x, int y, boolean antiAlias) {
        // Right angles without antiAlias draw the source itself, using currentAngle only, so an
        // animation shows on screen only through the pixels path.
        if (!antiAlias && (currentAngle == 0)) {
            g.drawImage(source, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            return;
        } else if (!antiAlias && (currentAngle == 90)) {
            // TRANS_ROT270 matches the (x, y) → (y, 170 - x) mapping projectPoint uses for 90.
            g.drawRegion(source, 0, 0, 170, 170,
                javax.microedition.lcdui.game.Sprite.TRANS_ROT270, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            return;
        } else if (!antiAlias && (currentAngle == 180)) {
            g.drawRegion(source, 0, 0, 170, 170,
                javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            return;
        } else if (!antiAlias && (currentAngle == 270)) {
            g.drawRegion(source, 0, 0, 170, 170,
                javax.microedition.lcdui.game.Sprite.TRANS_ROT90, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // only the part inside the clip: not every host clips drawRGB
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (left < right && top < bottom) {
            // The start index skips the clipped rows and columns: with the clip at x+3, y+2, it
            // starts at 2*width + 3.
            g.drawRGB(pixels, (top - y) * width + (left - x), width, left, top, right - left, bottom - top, true);
        }
    }

    private final void rasterize() {
        // Corners run around the quad in order, so the four edges below close it.
        Point[] points = new Point[4];
        points[0] = new Point(0, 0);
        points[1] = new Point(0, 170);
        points[2] = new Point(170, 170);
        points[3] = new Point(170, 0);     
        
        Point[] texCoords = new Point[4];
        // Texture coordinates stop at 169, so every lookup stays inside the 170x170 texture.
        texCoords[0] = new Point(0, 0);
        texCoords[1] = new Point(0, 170 - 1);
        texCoords[2] = new Point(170 - 1, 170 - 1);
        texCoords[3] = new Point(170 - 1, 0);

        int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;
        // yMin and yMax are the projected corners' row range, clamped below to the output.
        for (int i = 0; i < 4; ++i) {
            projectPoint(points[i], points[i]);
            yMin = Math.min(yMin, points[i].y);
            yMax = Math.max(yMax, points[i].y);
        }
        yMin = Math.max(0, yMin);
        yMax = Math.min(height - 1, yMax);

        // Init scanline.
        for (int y = yMin; y <= yMax; ++y) {
            // left = width and right = 0 mark a row no edge reached, since then left > right.
            leftEdge[y] = width;
            rightEdge[y] = 0;
        }

        rasterizeEdge(points[0].x, points[0].y, points[1].x, points[1].y,
                        texCoords[0].x, texCoords[0].y, texCoords[1].x, texCoords[1].y);
        rasterizeEdge(points[1].x, points[1].y, points[2].x, points[2].y,
                        texCoords[1].x, texCoords[1].y, texCoords[2].x, texCoords[2].y);
        rasterizeEdge(points[2].x, points[2].y, points[3].x, points[3].y,
                        texCoords[2].x, texCoords[2].y, texCoords[3].x, texCoords[3].y);
        rasterizeEdge(points[3].x, points[3].y, points[0].x, points[0].y,
                        texCoords[3].x, texCoords[3].y, texCoords[0].x, texCoords[0].y);

        int[] p = pixels;
        int[][] t = texture;
        int[] lx = leftEdge, rx = rightEdge;
        int[] lu = leftU, ru =rightU, lv = leftV, rv = rightV;

        int y = 0, di = 0;

        // Rows above the quad are cleared in whole rows.
        for (; y < yMin; ++y) {
            // Clear to transparent.
            System.arraycopy(blankRow, 0, p, di, width);
            di += width;
        }
        for( ; y <= yMax; ++y) {
            int xMin = lx[y];
            int xMax = rx[y];
            // The quad misses this row, so it is cleared.
            if (xMin > xMax) {
                // Clear to transparent.
                System.arraycopy(blankRow, 0, p, di, width);
                di += width;
                continue;
            }

            // The span is clamped to the output, but lx and rx stay unclamped for the
            // interpolation below.
            xMin = Math.max(0, xMin);
            xMax = Math.min(xMax, width - 1);

            if (xMin > 0) {
                // Clear to transparent.
                System.arraycopy(blankRow, 0, p, di, xMin);
                di += xMin;
            }
            
            int u1 = lu[y];
            int v1 = lv[y];
            // The width uses the unclamped ends, so clipping does not stretch the texture.
            int w1 = rx[y] - lx[y];

            if (w1 == 0) p[di++] = t[v1][u1];
            else {
                // Fixed point with 10 fraction bits: u from 0 to 169 across w1 = 340 gives a step
                // of (169<<10)/340 = 508.
                int uStep = ((ru[y] - u1) << 10) / w1;
                // Starts xMin - lx steps into the span when the left side is clipped; the added
                // 512 is half a texel, so >> 10 rounds to the nearest texel.
                int u = (u1 << 10) + ((xMin - lx[y]) * uStep) + 512;
                int vStep = ((rv[y] - v1) << 10) / w1;
                int v = (v1 << 10) + ((xMin - lx[y]) * vStep) + 512;
                
                for (int i = xMax - xMin + 1; i > 0; --i) {
                    p[di++] = t[v >> 10][u >> 10];
                    u += uStep; v += vStep;
                }
            }

            // Clears what is left of the row to the right of the span.
            int last = width - (xMax + 1);
            if (last > 0) {
                // Clear to transparent.
                System.arraycopy(blankRow, 0, p, di, last);
                di += last;
            }
        }

        // Clears the first row below the quad, then copies that cleared row into each later row.
        if (yMax < height - 1) {
            int offset = di;

            // Clear to transparent.
            for (int i = 0; i < width; ++i) p[di++] = 0;
            y++;
            for( ; y < height; ++y) {// Copy the cleared row downwards.
                System.arraycopy(p, offset, p, di, width);
                di += width;
            }
        }
    }

    /** 
     * Rasterize a line from point (x1, y1) to (x2, y2) with texture data
     * starting from (u1, v1) to (u2, v2).
     */
    private final void rasterizeEdge(
            int x1, int y1, int x2, int y2,
            int u1, int v1, int u2, int v2) {
        // Equals the output height, because allocate sized every edge table by height.
        int ys = leftEdge.length;

        // Horizontal edge: only its end points matter.
        if (y1 == y2) {
            // A horizontal edge only widens the row to its two end points, each carrying its own
            // texture coordinate.
            if ((y1 > 0) && (y1 < ys)) {
                if (x1 <= x2) {
                    if (x1 < leftEdge[y1]) {
                        leftEdge[y1] = x1;
                        leftU[y1] = u1;
                        leftV[y1] = v1;
                    }

                    if (rightEdge[y1] < x2) {
                        rightEdge[y1] = x2;
                        rightU[y1] = u2;
                        rightV[y1] = v2;
                    }
                }
                else {
                    if (x2 < leftEdge[y1]) {
                        leftEdge[y1] = x2;
                        leftU[y1] = u2;
                        leftV[y1] = v2;
                    }

                    if (rightEdge[y1] < x1) {
                        rightEdge[y1] = x1;
                        rightU[y1] = u1;
                        rightV[y1] = v1;
                    }
                }
            }
            
            return;
        }

        // Walk the edge from top to bottom.
        if (y1 > y2) {
            { int t = x1; x1 = x2; x2 = t; }
            { int t = y1; y1 = y2; y2 = t; }
            { int t = u1; u1 = u2; u2 = t; }
            { int t = v1; v1 = v2; v2 = t; }
        }

        // Clips rows to the output and moves x, u and v forward by the skipped rows: an edge from
        // (10, -5) to (30, 15) starts row 0 at x = 15.
        int yrMin = Math.max(y1, 0);
        int yrMax = Math.min(y2, ys - 1);
        float x = (float) x1;
        float xstep = (float) (x2 - x1) / (float) (y2 - y1);

        x += (float) (yrMin - y1) * xstep;
        float ustep = (float) (u2 - u1) / (float) (y2 - y1);
        // Adding 0.5 before the floor rounds texture coordinates to the nearest texel.
        float u = (float) (u1) + (float) (yrMin - y1) * ustep + 0.5f;
        float vstep = (float) (v2 - v1) / (float) (y2 - y1);
        float v = (float) (v1) + (float) (yrMin - y1) * vstep + 0.5f;

        y2 = yrMax;
        for (y1 = yrMin; y1 <= y2; ++y1) {
            int xi;
            // A fresh row starts with left = width and right = 0, so the first point can set both
            // bounds; this covers rows that a single edge point reaches.
            if ((xi = MathUtil.round(x)) < leftEdge[y1]) {
                int ui = (int) Math.floor(u);
                int vi = (int) Math.floor(v);
                leftEdge[y1] = xi;
                leftU[y1] = ui;
                leftV[y1] = vi;
                if (rightEdge[y1] < xi) {
                    rightEdge[y1] = xi;
                    rightU[y1] = ui;
                    rightV[y1] = vi;
                }
            }
            else if (rightEdge[y1] < xi) {
                int ui = (int) Math.floor(u);
                int vi = (int) Math.floor(v);
                rightEdge[y1] = xi;
                rightU[y1] = ui;
                rightV[y1] = vi;
            }

            x += xstep; u += ustep; v += vstep;
        }
    }
}

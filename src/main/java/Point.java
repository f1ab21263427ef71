/**
 * Holds a mutable pair of int coordinates, and every instance method changes it in place. The
 * constructors fill it through set or copy, and midpoint is the only method that returns a new
 * point. All arithmetic is plain int, so overflow wraps around silently.
 */
public final class Point {
    public int x;
    public int y;

    public Point() {}

    public Point(int x, int y) {
        set(x, y);
    }

    public Point(Point other) {
        copy(other);
    }

    public static Point midpoint(Point a, Point b) {
        // The sum is formed before halving, so it can overflow. Division truncates toward zero:
        // (1,3) and (2,-4) give (1,0).
        return new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    public final void set(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public final void copy(Point other) {
        x = other.x;
        y = other.y;
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void add(Point other) {
        x += other.x;
        y += other.y;
    }

    public final void subtract(Point other) {
        x -= other.x;
        y -= other.y;
    }

    public final void addScaled(Point other, int factor) {
        x += other.x * factor;
        y += other.y * factor;
    }

    public final void subtractScaled(Point other, int factor) {
        x -= other.x * factor;
        y -= other.y * factor;
    }

    public final void scale(int factor) {
        x *= factor;
        y *= factor;
    }

    /**
     * A zero divisor throws ArithmeticException after no change.
     */
    public final void divide(int divisor) {
        x /= divisor;
        y /= divisor;
    }

    public final int distanceTo(int px, int py) {
        int dx = x - px;
        int dy = y - py;
        // Returns the squared distance without a square root, so (0,0) to (3,4) gives 25, not 5.
        return (dx * dx) + (dy * dy);
    }
}

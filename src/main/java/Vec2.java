/**
 * Mutable 2D float vector whose operations change it in place; Point values can be added,
 * subtracted or copied into it. Equality is approximate, checked per axis through isAt.
 */
public final class Vec2 {
    public float x;
    public float y;
    
    public Vec2() {}
    
    public Vec2(float x, float y) {
        set(x, y);
    }
    
    public Vec2(Vec2 other) {
        copy(other);
    }
    
    public final void translate(float dx, float dy) {
        x += dx;
        y += dy;
    }
    
    public final void addPoint(Point p) {
        x += p.x;
        y += p.y;
    }

    public final void add(Vec2 other) {
        x += other.x;
        y += other.y;
    }
    
    public final void subtractPoint(Point p) {
        x -= p.x;
        y -= p.y;
    }
    
    public final void subtract(Vec2 other) {
        x -= other.x;
        y -= other.y;
    }
    
    public final void set(float newX, float newY) {
        x = newX;
        y = newY;
    }

    public final void copyPoint(Point p) {
        x = p.x;
        y = p.y;
    }
    
    public final void copy(Vec2 other) {
        x = other.x;
        y = other.y;
    }

    public final void divide(float scalar) {
        x /= scalar;
        y /= scalar;
    }

    /**
     * Returns the squared distance, so no square root is taken.
     */
    public final float distanceSq(float px, float py) {
        float dx = x - px;
        float dy = y - py;
        return (dx * dx) + (dy * dy);
    }

    public final float length() {
        return (float) Math.sqrt((x * x) + (y * y));
    }

    public final boolean isAt(float px, float py) {
        // Each axis must lie within 1e-6, so (1, 2) and (1.0000005, 2) count as the same point.
        double epsilon = 1.0e-6;
        if (Math.abs(px - x) < epsilon && Math.abs(py - y) < epsilon) {
            return true;
        }
        return false;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof Vec2) {
            Vec2 other = (Vec2) obj;
            return this.isAt(other.x, other.y);
        }
        return false;
    }

    public final String toString() {
        // Formats the vector as (1.0f, 2.0f), like a pair of Java float literals.
        return new StringBuffer().append("(").append(x).append("f, ").append(y).append("f)").toString();
    }
}

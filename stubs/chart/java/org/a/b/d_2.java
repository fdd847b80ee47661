/*
 * Stand-in for the chart library (org.a.*), which is not served: a series of (x, y) points.
 * Written from the app's callers only.
 */
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class d_2 {

    private final String title;
    private final List<Double> xs = new ArrayList<>();
    private final List<Double> ys = new ArrayList<>();
    private final PointMap points = new PointMap();

    public d_2(String title) {
        this.title = title;
    }

    /** Appends a point. */
    public synchronized void a(double x, double y) {
        xs.add(x);
        ys.add(y);
    }

    /** Removes all points. */
    public synchronized void c() {
        xs.clear();
        ys.clear();
    }

    /** Number of points. */
    public synchronized int h() {
        return xs.size();
    }

    /** Smallest y value. */
    public synchronized double j() {
        double min = Double.MAX_VALUE;
        for (double y : ys) {
            min = Math.min(min, y);
        }
        return min;
    }

    /** Largest x value. */
    public synchronized double k() {
        double max = -Double.MAX_VALUE;
        for (double x : xs) {
            max = Math.max(max, x);
        }
        return max;
    }

    /** Largest y value. */
    public synchronized double l() {
        double max = -Double.MAX_VALUE;
        for (double y : ys) {
            max = Math.max(max, y);
        }
        return max;
    }

    /** The points by their index, for writing a point in place. */
    public PointMap f() {
        return points;
    }

    public synchronized double getX(int index) {
        return xs.get(index);
    }

    public synchronized double getY(int index) {
        return ys.get(index);
    }

    public class PointMap {

        /** Puts the point at index: replaces the point there, or appends past the end. */
        public void a(int index, Double x, Double y) {
            synchronized (d_2.this) {
                if (index >= 0 && index < xs.size()) {
                    xs.set(index, x);
                    ys.set(index, y);
                } else {
                    xs.add(x);
                    ys.add(y);
                }
            }
        }
    }
}

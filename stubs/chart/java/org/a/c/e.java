/*
 * Stand-in for the chart library (org.a.*), which is not served: how one series is drawn.
 * Written from the app's callers only.
 */
package org.a.c;

public class e {

    private int color = 0xFF000000;
    private float lineWidth = 1f;
    private boolean flag;
    private float size;

    /** Line colour. */
    public void a(int color) {
        this.color = color;
    }

    /** Line width. */
    public void b(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void a(boolean flag) {
        this.flag = flag;
    }

    public void a(float size) {
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}

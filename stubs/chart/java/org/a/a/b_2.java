/*
 * Stand-in for the chart library (org.a.*), which is not served: the bar chart kind the factory
 * accepts. Written from the app's callers only; the stand-in draws every chart as lines.
 */
package org.a.a;

public final class b_2 {

    private b_2() {
    }

    public enum a_2 {
        DEFAULT
    }
}

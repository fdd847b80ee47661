/*
 * Stand-in for the chart library (org.a.*), which is not served: the combined chart kind the
 * factory accepts. Written from the app's callers only; the stand-in draws every chart as lines.
 */
package org.a.a;

public final class e {

    private e() {
    }

    /** A kind name and the series indices drawn as that kind. */
    public static class a_2 {

        private final String kind;
        private final int[] seriesIndices;

        public a_2(String kind, int... seriesIndices) {
            this.kind = kind;
            this.seriesIndices = seriesIndices;
        }
    }
}

/*
 * Stand-in for the chart library (org.a.*), which is not served: the set of series a chart shows.
 * Written from the app's callers only.
 */
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    private final List<d_2> series = new ArrayList<>();

    /** Adds a series at the end. */
    public synchronized void a(d_2 s) {
        series.add(s);
    }

    /** Adds a series at the given index. */
    public synchronized void a(int index, d_2 s) {
        series.add(index, s);
    }

    /** Removes all series. */
    public synchronized void a() {
        series.clear();
    }

    public synchronized List<d_2> getSeries() {
        return new ArrayList<>(series);
    }
}

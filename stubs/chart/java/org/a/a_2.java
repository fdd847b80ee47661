/*
 * Stand-in for the chart library (org.a.*), which is not served: the factory of chart views.
 * Written from the app's callers only; every kind of chart is drawn as lines by b_2.
 */
package org.a;

import android.content.Context;

import org.a.b.c_2;
import org.a.c.d_2;

public final class a_2 {

    private a_2() {
    }

    /** A line chart view of the dataset. */
    public static b_2 a(Context context, c_2 dataset, d_2 renderer) {
        return new b_2(context, dataset, renderer);
    }

    /** A bar chart view of the dataset; the stand-in draws it as lines. */
    public static b_2 a(Context context, c_2 dataset, d_2 renderer, org.a.a.b_2.a_2 type) {
        return new b_2(context, dataset, renderer);
    }

    /** A combined chart view of the dataset; the stand-in draws it as lines. */
    public static b_2 a(Context context, c_2 dataset, d_2 renderer, org.a.a.e.a_2[] types) {
        return new b_2(context, dataset, renderer);
    }
}

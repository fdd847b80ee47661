/*
 * Stand-in for the chart library (org.a.*), which is not served: a listener the chart view keeps.
 * Written from the app's callers only.
 */
package org.a.d;

public interface g {

    void a(f event);

    void a();
}

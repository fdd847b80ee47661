/*
 * Stand-in for the chart library (org.a.*), which is not served: the event handed to a g listener.
 * Written from the app's callers only.
 */
package org.a.d;

public class f {
}

/*
 * Stand-in for the chart library (org.a.*), which is not served: the settings of a whole chart
 * (axis range, the per-series renderers, labels and looks). Written from the app's callers only;
 * settings the stand-in does not draw with are kept as set.
 */
package org.a.c;

import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores chart settings in plain fields behind setters. Only the four axis bounds, read back
 * through R, S, T and U, and the list of per-series renderers have getters. getSeriesRenderers
 * returns a copy, so adding renderers means calling the a methods, not changing the returned list.
 * The other setters only store their value.
 */
public class d_2 {

    private double xMin;
    private double xMax;
    private double yMin;
    private double yMax;
    private final List<e> seriesRenderers = new ArrayList<>();
    private NumberFormat xLabelFormat;
    private String xTitle;
    private String yTitle;
    private int[] margins;

    private boolean flagA, flagB, flagC, flagE, flagF, flagG;
    private boolean[] pairA, pairB, pairC;
    private int colorB, colorC, colorD, colorE, valueQ, valueS, colorT, valueV, colorZ;
    private final Map<Integer, Integer> colorsB = new HashMap<>();
    private float sizeA, sizeB, sizeD, sizeE;
    private Paint.Align alignA, alignB;

    /** Lower x bound. */
    public synchronized void a(double xMin) {
        this.xMin = xMin;
    }

    /** Upper x bound. */
    public synchronized void b(double xMax) {
        this.xMax = xMax;
    }

    /** Lower y bound. */
    public synchronized void c(double yMin) {
        this.yMin = yMin;
    }

    /** Upper y bound. */
    public synchronized void d(double yMax) {
        this.yMax = yMax;
    }

    public synchronized double R() {
        return xMin;
    }

    public synchronized double S() {
        return xMax;
    }

    public synchronized double T() {
        return yMin;
    }

    public synchronized double U() {
        return yMax;
    }

    /** Adds the renderer of the next series. */
    public synchronized void a(e renderer) {
        seriesRenderers.add(renderer);
    }

    /** Adds the renderer of series index. */
    public synchronized void a(int index, e renderer) {
        seriesRenderers.add(index, renderer);
    }

    /** Removes all series renderers. */
    public synchronized void c() {
        seriesRenderers.clear();
    }

    public synchronized List<e> getSeriesRenderers() {
        return new ArrayList<>(seriesRenderers);
    }

    /** Formats the x labels. */
    public void a(NumberFormat xLabelFormat) {
        this.xLabelFormat = xLabelFormat;
    }

    public void a(String xTitle) {
        this.xTitle = xTitle;
    }

    public void b(String yTitle) {
        this.yTitle = yTitle;
    }

    public void a(int[] margins) {
        this.margins = margins;
    }

    public void a(boolean value) {
        flagA = value;
    }

    public void b(boolean value) {
        flagB = value;
    }

    public void c(boolean value) {
        flagC = value;
    }

    public void e(boolean value) {
        flagE = value;
    }

    public void f(boolean value) {
        flagF = value;
    }

    public void g(boolean value) {
        flagG = value;
    }

    public void a(boolean x, boolean y) {
        pairA = new boolean[] { x, y };
    }

    public void b(boolean x, boolean y) {
        pairB = new boolean[] { x, y };
    }

    public void c(boolean x, boolean y) {
        pairC = new boolean[] { x, y };
    }

    public void b(int color) {
        colorB = color;
    }

    public void c(int color) {
        colorC = color;
    }

    public void d(int color) {
        colorD = color;
    }

    public void e(int color) {
        colorE = color;
    }

    public void t(int color) {
        colorT = color;
    }

    public void z(int color) {
        colorZ = color;
    }

    public void b(int index, int color) {
        colorsB.put(index, color);
    }

    public void q(int value) {
        valueQ = value;
    }

    public void s(int value) {
        valueS = value;
    }

    public void v(int value) {
        valueV = value;
    }

    public void a(float size) {
        sizeA = size;
    }

    public void b(float size) {
        sizeB = size;
    }

    public void d(float size) {
        sizeD = size;
    }

    public void e(float size) {
        sizeE = size;
    }

    public void a(Paint.Align align) {
        alignA = align;
    }

    public void b(Paint.Align align) {
        alignB = align;
    }
}

/*
 * Stand-in for the chart library (org.a.*), which is not served: the chart view. It draws each
 * series of the dataset as a line inside the renderer's axis range, or the data's range on an axis
 * whose range was not set, and nothing more. Written from the app's callers only.
 */
package org.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

import org.a.b.c_2;
import org.a.c.e;

public class b_2 extends View {

    private final c_2 dataset;
    private final org.a.c.d_2 renderer;
    private final Paint paint = new Paint();
    private org.a.d.d_2 listener;
    private org.a.d.g zoomListener;

    public b_2(Context context, c_2 dataset, org.a.c.d_2 renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    public void a(org.a.d.d_2 listener) {
        this.listener = listener;
    }

    public void a(org.a.d.g zoomListener) {
        this.zoomListener = zoomListener;
    }

    public void a(org.a.d.g zoomListener, boolean x, boolean y) {
        this.zoomListener = zoomListener;
    }

    /** Redraws; may be called from any thread. */
    public void d() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double xMin = renderer.R();
        double xMax = renderer.S();
        double yMin = renderer.T();
        double yMax = renderer.U();
        int width = getWidth();
        int height = getHeight();
        List<org.a.b.d_2> series = dataset.getSeries();
        // An axis whose range the app did not set takes the range of the data's points.
        if (xMax <= xMin || yMax <= yMin) {
            double[] data = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
            for (org.a.b.d_2 points : series) {
                synchronized (points) {
                    for (int i = 0; i < points.h(); i++) {
                        if (points.getY(i) != Double.MAX_VALUE) {
                            data[0] = Math.min(data[0], points.getX(i));
                            data[1] = Math.max(data[1], points.getX(i));
                            data[2] = Math.min(data[2], points.getY(i));
                            data[3] = Math.max(data[3], points.getY(i));
                        }
                    }
                }
            }
            if (xMax <= xMin) {
                xMin = data[0];
                xMax = data[1];
            }
            if (yMax <= yMin) {
                yMin = data[2];
                yMax = data[3];
            }
        }
        if (xMax <= xMin || yMax <= yMin || width <= 0 || height <= 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        List<e> renderers = renderer.getSeriesRenderers();
        for (int s = 0; s < series.size(); s++) {
            org.a.b.d_2 points = series.get(s);
            if (s < renderers.size()) {
                paint.setColor(renderers.get(s).getColor());
                paint.setStrokeWidth(renderers.get(s).getLineWidth());
            } else {
                paint.setColor(0xFF000000);
                paint.setStrokeWidth(1f);
            }
            synchronized (points) {
                float lastX = 0;
                float lastY = 0;
                boolean hasLast = false;
                for (int i = 0; i < points.h(); i++) {
                    double y = points.getY(i);
                    // Double.MAX_VALUE marks a blank point: the line breaks there.
                    if (y == Double.MAX_VALUE) {
                        hasLast = false;
                        continue;
                    }
                    float px = (float) ((points.getX(i) - xMin) / (xMax - xMin) * width);
                    float py = (float) (height - (y - yMin) / (yMax - yMin) * height);
                    if (hasLast) {
                        canvas.drawLine(lastX, lastY, px, py, paint);
                    }
                    lastX = px;
                    lastY = py;
                    hasLast = true;
                }
            }
        }
        canvas.restore();
    }
}

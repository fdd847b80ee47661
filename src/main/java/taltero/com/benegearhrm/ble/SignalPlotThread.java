/*
 * Feeds queued samples into two plot series from a thread that loops without pause, taking at most
 * one sample per pass while holding this object's monitor. Samples arrive through addSample.
 * Bounds, scale and reset requests from other threads are held in volatile fields and applied by
 * the loop itself, so within this class only the loop writes to the series and the 500-slot sample
 * buffer. Each value is multiplied by the scale, clamped just inside the bounds and written at the
 * current index; after any change the handler receives empty message 3.
 */
package taltero.com.benegearhrm.ble;

import android.os.Handler;

import org.a.b.d_2;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class SignalPlotThread extends Thread {

    private d_2 primarySeries;
    private d_2 secondarySeries;

    private Handler handler;
    private int sampleIndex = 0;
    private int scale = 0;
    private double upperLimit = 0;
    private double lowerLimit = 0;
    private volatile boolean busy;

    private Queue<Float> pendingSamples;
    /**
     * Raw, unscaled values by slot, kept so that a change of bounds or scale can replot them.
     */
    private double [] samples;

    /**
     * Pending settings written by setBounds and setScale. The loop compares them with the applied
     * values near the end of each pass.
     */
    private volatile double newUpperLimit;
    private volatile double newLowerLimit;
    private volatile int newScale;

    private volatile boolean resetRequested;

    public SignalPlotThread(Handler handler, d_2 primarySeries,int index,
                            d_2 secondarySeries,
                            double upperBound, double lowerBound, int scale ){

        this.handler = handler;
        this.primarySeries = primarySeries;
        this.secondarySeries = secondarySeries;
        this.sampleIndex = index;

        pendingSamples = new ConcurrentLinkedDeque<>();
        this.upperLimit = upperBound;
        this.newUpperLimit = upperBound;
        this.lowerLimit = lowerBound;
        this.newLowerLimit = lowerBound;
        this.scale = scale;
        this.newScale = scale;
        samples = new double[500];
        busy = false;
        resetRequested = false;

        // mark every slot as not yet sampled
        for(int i=0; i< samples.length; i++){
            samples[i] = Double.MAX_VALUE;
        }
    }
    @Override
    public void run() {
        super.run();

        // Runs for the life of the process with no sleep between passes. Each pass holds the
        // monitor, which isBusy also takes.
        while (true) {
            synchronized (this){
                // A reset clears the queued samples and restarts at index 0. The buffer and series
                // keep their contents until they are overwritten.
                if (resetRequested) {
                    resetRequested = false;
                    pendingSamples.clear();
                    sampleIndex = 0;
                }

                busy = true;

                boolean updated = false;

                secondarySeries.c();

                if ((pendingSamples != null) && (pendingSamples.size() > 0)) {
                    float value = pendingSamples.poll();

                    // While primarySeries.h() is below 500, each value goes through a(sampleIndex,
                    // value) on both series, and the index climbs to 499 and stays there. Once h()
                    // reaches 500, the branch below writes through f() and wraps the index.
                    if(primarySeries.h()<500){
                        samples[sampleIndex] = value;

                        // 控制放大缩小
                        double realValue = value * scale;

                        // 控制波形图大小，参考最大值最小值
                        if(realValue > upperLimit){
                            primarySeries.a(sampleIndex, upperLimit-0.00001f);
                            secondarySeries.a(sampleIndex, upperLimit-0.00001f);
                        }else if(realValue < lowerLimit){
                            primarySeries.a(sampleIndex, lowerLimit+0.00002f);
                            secondarySeries.a(sampleIndex, lowerLimit+0.00002f);
                        }else{
                            primarySeries.a(sampleIndex, realValue);
                            secondarySeries.a(sampleIndex, realValue);
                        }


                        if(sampleIndex < 500-1)
                        sampleIndex++;

                        updated = true;
                    }else{
                        if(primarySeries.h()>=500){
                            // The increment below can leave the index at 500, and it wraps to 0
                            // here on the next pass.
                            if(sampleIndex >= 500) sampleIndex = 0;
                            samples[sampleIndex] = value;

                            // 控制放大缩小
                            double realValue = value * scale;

                            // 控制波形图大小，参考最大值最小值
                            if(realValue > upperLimit){
                                primarySeries.f().a(sampleIndex, (double) sampleIndex, upperLimit-0.00001f);
                                secondarySeries.a(sampleIndex, upperLimit-0.00001f);
                            }else if(realValue < lowerLimit){
                                primarySeries.f().a(sampleIndex, (double) sampleIndex, lowerLimit+0.00002f);
                                secondarySeries.a(sampleIndex, lowerLimit+0.00002f);
                            }else{
                                primarySeries.f().a(sampleIndex, (double) sampleIndex, realValue);
                                secondarySeries.a(sampleIndex, realValue);
                            }

                            // Trace: writing slot 499 moves the index to 500. The blanking loop
                            // then writes Double.MAX_VALUE at slots 0 and 1 (500 and 501 minus
                            // 500), and the next pass wraps the index to 0 before writing.
                            if(sampleIndex < 500)
                                sampleIndex++;

                            // blank the next two points ahead of the write position
                            for(int i=sampleIndex; i<sampleIndex+2; i++){
                                int index;
                                if(i>=500)
                                    index = i-500;
                                else
                                    index = i;
                                primarySeries.f().a(index, (double) index, Double.MAX_VALUE);
                            }
                        }

                        updated = true;
                    }
                }

                // redraw the stored samples when bounds or scale changed
                if(upperLimit!=newUpperLimit || lowerLimit!=newLowerLimit || scale!=newScale){
                    upperLimit = newUpperLimit;
                    lowerLimit = newLowerLimit;
                    scale = newScale;

                    for(int index=0; index<primarySeries.h(); index++){
                        if( index< samples.length ){
                            // 控制放大缩小
                            double realValue = samples[index] * scale;

                            // 控制波形图大小，参考最大值最小值
                            if(realValue > upperLimit){
                                primarySeries.f().a(index, (double) index, upperLimit-0.00001f);
                            }else if(realValue < lowerLimit){
                                primarySeries.f().a(index, (double) index, lowerLimit+0.00002f);
                            }else{
                                primarySeries.f().a(index, (double) index, realValue);
                            }
                        }else{
                            break;
                        }
                    }
                    updated = true;
                }

                if (updated) {
                    // Sent at most once per pass, while the monitor is still held.
                    handler.sendEmptyMessage(3);
                }

                busy = false;
            }
        }

    }

    /**
     * Callable from any thread, because the deque is concurrent. The loop takes one sample per
     * pass, so a burst of samples is plotted over several passes.
     */
    public void addSample(float sample){
        pendingSamples.add(sample);
    }

    /**
     * Takes the same monitor that every loop pass holds.
     */
    public synchronized boolean isBusy(){
        return busy;
    }

    /**
     * Takes effect near the end of the loop's next pass, which replots the stored samples with the
     * new bounds.
     */
    public void setBounds(double upper, double lower){
        newUpperLimit = upper;
        newLowerLimit = lower;
    }

    /**
     * Applied like setBounds: the next pass replots the stored raw samples multiplied by the new
     * scale.
     */
    public void setScale(int scale){
        newScale = scale;
    }

    /**
     * Handled at the start of the next pass, before any queued sample is taken.
     */
    public void requestReset(){
        resetRequested = true;
    }
}

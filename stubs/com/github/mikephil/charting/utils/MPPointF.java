// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.utils;

import java.util.ArrayDeque;

/** A point in pixels, taken from a small pool with getInstance and given back with recycleInstance. */
public class MPPointF {
    private static final ArrayDeque<MPPointF> POOL = new ArrayDeque<>();

    public float x, y;

    private MPPointF() {
    }

    public static synchronized MPPointF getInstance(float x, float y) {
        MPPointF p = POOL.poll();
        if (p == null) {
            p = new MPPointF();
        }
        p.x = x;
        p.y = y;
        return p;
    }

    public static synchronized void recycleInstance(MPPointF p) {
        if (p != null && POOL.size() < 32 && !POOL.contains(p)) {
            POOL.push(p);
        }
    }
}

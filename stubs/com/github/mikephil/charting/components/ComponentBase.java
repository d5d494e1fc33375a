// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.components;

/** What every chart part shares: whether it is drawn. */
public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public boolean isEnabled() { return mEnabled; }
}

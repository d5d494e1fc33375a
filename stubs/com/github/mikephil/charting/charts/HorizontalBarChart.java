// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.Locale;

/**
 * Bars grow from left to right, position x = 0 in the top row. The x axis labels (from its value
 * formatter) run down the left side; the right value axis is along the bottom, the left one along
 * the top. A tap on a bar selects it and tells the listener; selectBar does the same from code.
 */
public class HorizontalBarChart extends View {
    private static final int HIGHLIGHT_COLOR = 0xFFFF8F00;
    private static final int SHADOW_COLOR = 0xFFE0E0E0;
    private static final int TEXT_COLOR = 0xFF424242;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    private BarData mData;
    private OnChartValueSelectedListener mListener;
    private Highlight mHighlight;
    private boolean mDrawBarShadow, mDrawValueAboveBar = true, mPinchZoom, mDrawGridBackground, mFitBars;
    private long mAnimStart, mAnimDuration;

    // the chart area and the ranges shown, worked out by layoutChart()
    private final RectF mContent = new RectF();
    private float mXLo, mXHi, mYLo, mYHi;

    public HorizontalBarChart(Context context) {
        this(context, null);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mListener = l; }
    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }
    public void setDrawValueAboveBar(boolean enabled) { mDrawValueAboveBar = enabled; }
    /**
     * This flag is only stored: this chart has no pinch, zoom or drag gestures, unlike the library
     * chart.
     */
    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    /** Pads the x range by half a bar at each end so the outer bars are drawn whole. */
    public void setFitBars(boolean enabled) { mFitBars = enabled; }

    /**
     * The description is handed out for setting but is never drawn, whereas the library draws an
     * enabled description's text near a corner of the chart.
     */
    public Description getDescription() { return mDescription; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public Legend getLegend() { return mLegend; }
    public BarData getData() { return mData; }

    public void setData(BarData data) {
        mData = data;
        mHighlight = null;
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    /** The data changed: the axes follow its (already taken in) range on the next draw. */
    public void notifyDataSetChanged() {
        mHighlight = null;
        invalidate();
    }

    /** Bars grow to their length over durationMillis. */
    public void animateY(int durationMillis) {
        mAnimStart = SystemClock.uptimeMillis();
        mAnimDuration = durationMillis;
        invalidate();
    }

    /** The selected value, or null. */
    public Highlight getHighlight() { return mHighlight; }

    /** Selects bar index of the first data set as a tap on it would, telling the listener. */
    public void selectBar(int index) {
        IBarDataSet set = mData != null ? mData.getDataSetByIndex(0) : null;
        if (set == null || index < 0 || index >= set.getEntryCount()) {
            select(null, -1);
        } else {
            select(set.getEntryForIndex(index), 0);
        }
    }

    private void select(BarEntry e, int dataSetIndex) {
        mHighlight = e == null ? null : new Highlight(e.getX(), e.getY(), dataSetIndex);
        invalidate();
        if (mListener != null) {
            if (e == null) {
                mListener.onNothingSelected();
            } else {
                mListener.onValueSelected(e, mHighlight);
            }
        }
    }

    /** The bar's rectangle in pixels. */
    public void getBarBounds(BarEntry e, RectF outputRect) {
        layoutChart();
        float half = (mData != null ? mData.getBarWidth() : 0.85f) / 2f;
        float base = xPx(Math.max(mYLo, Math.min(0f, mYHi)));
        float end = xPx(e.getY());
        outputRect.set(Math.min(base, end), yPx(e.getX() - half), Math.max(base, end), yPx(e.getX() + half));
    }

    /** The pixel point at the end of the entry's bar, from the pool (give it back with recycleInstance). */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        // The axis argument is ignored, since both value axes share the one range worked out in
        // layoutChart from the first data set's axis. The library maps each axis through its own
        // range.
        layoutChart();
        return MPPointF.getInstance(xPx(e.getY()), yPx(e.getX()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            RectF r = new RectF();
            for (int s = 0; s < mData.getDataSetCount(); s++) {
                IBarDataSet set = mData.getDataSetByIndex(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    getBarBounds(set.getEntryForIndex(i), r);
                    if (event.getY() >= r.top && event.getY() <= r.bottom
                            && event.getX() >= mContent.left && event.getX() <= mContent.right) {
                        // A tap on the bar that is already selected selects it again and calls the
                        // listener again, where the library clears the selection on a second tap.
                        select(set.getEntryForIndex(i), s);
                        performClick();
                        return true;
                    }
                }
            }
            select(null, -1);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float textSize(float dp) {
        return dp * mDensity;
    }

    private float xPx(float value) {
        return mContent.left + (value - mYLo) / (mYHi - mYLo) * mContent.width();
    }

    private float yPx(float x) {
        return mContent.top + (x - mXLo) / (mXHi - mXLo) * mContent.height();
    }

    private static String format(float v) {
        return v == (int) v ? String.valueOf((int) v) : String.format(Locale.US, "%.1f", v);
    }

    private String xLabel(float x) {
        return mXAxis.getValueFormatter() != null ? mXAxis.getValueFormatter().getFormattedValue(x, mXAxis) : format(x);
    }

    /** Works out the chart area and the x and value ranges shown. */
    private void layoutChart() {
        float pad = 8 * mDensity;
        mContent.set(pad, pad, getWidth() - pad, getHeight() - pad);
        if (mData == null) {
            return;
        }
        float half = mFitBars ? mData.getBarWidth() / 2f : 0.5f;
        mXLo = mData.getXMin() - half;
        mXHi = Math.max(mData.getXMax() + half, mXLo + 0.001f);
        YAxis dep = mData.getDataSetCount() > 0 && mData.getDataSetByIndex(0).getAxisDependency() == YAxis.AxisDependency.RIGHT
                ? mAxisRight : mAxisLeft;
        // Only a custom minimum is honoured, and the range ends at the data maximum. Values 0 to
        // 50 give an axis of exactly 0 to 50, without the top space that the library's axis adds
        // by default.
        mYLo = dep.isAxisMinCustom() ? dep.getAxisMinimum() : Math.min(0f, mData.getYMin());
        mYHi = Math.max(mData.getYMax(), mYLo + 1f);

        mPaint.setTextSize(textSize(10));
        float line = mPaint.getFontSpacing();
        if (mXAxis.isEnabled()) {
            float w = 0;
            for (float x = firstXLabel(); x <= mData.getXMax(); x += mXAxis.getGranularity()) {
                w = Math.max(w, mPaint.measureText(xLabel(x)));
            }
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                mContent.left += w + pad;
            } else {
                mContent.right -= w + pad;
            }
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            mContent.top += line;
        }
        if (mAxisRight.isEnabled() && mAxisRight.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            mContent.bottom -= line;
        }
        if (mLegend.isEnabled() && !mLegend.isDrawInsideEnabled()) {
            float h = Math.max(textSize(mLegend.getFormSize()), line) + pad;
            if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                mContent.top += h;
            } else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                mContent.bottom -= h;
            }
        }
        if (mDrawValueAboveBar) {
            mPaint.setTextSize(textSize(mData.getValueTextSize()));
            mContent.right -= mPaint.measureText(format(mData.getYMax())) + pad / 2;
        }
    }

    private float firstXLabel() {
        float g = mXAxis.getGranularity();
        return (float) Math.ceil(mData.getXMin() / g) * g;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutChart();
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setColor(TEXT_COLOR);
            mPaint.setTextSize(textSize(12));
            mPaint.setTextAlign(Paint.Align.CENTER);
            // A fixed text, where the library shows a no-data text that can be set.
            canvas.drawText("Sin datos", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        if (mDrawGridBackground) {
            mPaint.setColor(0xFFF0F0F0);
            canvas.drawRect(mContent, mPaint);
        }
        float phase = 1f;
        if (mAnimDuration > 0) {
            phase = Math.min(1f, (SystemClock.uptimeMillis() - mAnimStart) / (float) mAnimDuration);
            if (phase < 1f) {
                postInvalidateOnAnimation();
            }
        }

        // x axis: a label per granularity step, grid lines across, the axis line at the bars' base
        mPaint.setTextSize(textSize(10));
        boolean labelsLeft = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (mXAxis.isEnabled()) {
            mPaint.setTextAlign(labelsLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (float x = firstXLabel(); x <= mData.getXMax(); x += mXAxis.getGranularity()) {
                float y = yPx(x);
                mPaint.setColor(TEXT_COLOR);
                canvas.drawText(xLabel(x), labelsLeft ? mContent.left - 4 * mDensity : mContent.right + 4 * mDensity,
                        y + mPaint.getTextSize() / 3, mPaint);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                }
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                mPaint.setColor(Color.GRAY);
                float ax = labelsLeft ? mContent.left : mContent.right;
                canvas.drawLine(ax, mContent.top, ax, mContent.bottom, mPaint);
            }
        }

        // bars, their shadows and values
        RectF r = new RectF();
        mPaint.setTextSize(textSize(mData.getValueTextSize()));
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                getBarBounds(e, r);
                if (mDrawBarShadow) {
                    mPaint.setColor(SHADOW_COLOR);
                    canvas.drawRect(mContent.left, r.top, mContent.right, r.bottom, mPaint);
                }
                r.right = r.left + r.width() * phase;
                boolean selected = mHighlight != null && mHighlight.getDataSetIndex() == s && mHighlight.getX() == e.getX();
                // The selected bar is filled with one fixed colour, instead of the library's
                // half-transparent highlight drawn over the bar.
                mPaint.setColor(selected ? HIGHLIGHT_COLOR : set.getColor());
                canvas.drawRect(r, mPaint);
                mPaint.setColor(TEXT_COLOR);
                mPaint.setTextAlign(mDrawValueAboveBar ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float tx = mDrawValueAboveBar ? r.right + 3 * mDensity : r.right - 3 * mDensity;
                // The value text scales with the animation phase and counts up as the bar grows,
                // where the library prints the entry's value throughout. A fixed format is used,
                // so 12 gives 12 and 12.25 gives 12.3.
                canvas.drawText(format(e.getY() * phase), tx, r.centerY() + mPaint.getTextSize() / 3, mPaint);
            }
        }

        // value axes: five labels each, the left one on top, the right one at the bottom
        mPaint.setTextSize(textSize(10));
        for (YAxis axis : new YAxis[] {mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean top = axis == mAxisLeft;
            boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
            float ty = top ? (inside ? mContent.top + mPaint.getTextSize() : mContent.top - 3 * mDensity)
                    : (inside ? mContent.bottom - 3 * mDensity : mContent.bottom + mPaint.getTextSize());
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i <= 4; i++) {
                // The five labels are evenly spaced over the range, so 0 to 50 gives 0, 12.5, 25,
                // 37.5 and 50. The library instead picks rounded steps and a label count that can
                // be set.
                float v = mYLo + (mYHi - mYLo) * i / 4f;
                mPaint.setColor(TEXT_COLOR);
                canvas.drawText(format(v), xPx(v), ty, mPaint);
                if (axis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(xPx(v), mContent.top, xPx(v), mContent.bottom, mPaint);
                }
            }
        }

        // legend: a square of the set's colour and its label, side by side or one under the other
        if (mLegend.isEnabled()) {
            drawLegend(canvas);
        }
    }

    private void drawLegend(Canvas canvas) {
        float form = textSize(mLegend.getFormSize());
        float gap = textSize(mLegend.getXEntrySpace());
        mPaint.setTextSize(textSize(10));
        mPaint.setTextAlign(Paint.Align.LEFT);
        boolean horizontal = mLegend.getOrientation() == Legend.LegendOrientation.HORIZONTAL;
        float total = 0;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            float w = form + gap / 2 + mPaint.measureText(String.valueOf(mData.getDataSetByIndex(s).getLabel()));
            total = horizontal ? total + w + gap : Math.max(total, w);
        }
        float pad = 8 * mDensity;
        float row = Math.max(form, mPaint.getFontSpacing());
        int rows = horizontal ? 1 : mData.getDataSetCount();
        boolean inside = mLegend.isDrawInsideEnabled();
        float x;
        switch (mLegend.getHorizontalAlignment()) {
            case CENTER: x = (getWidth() - total) / 2; break;
            case RIGHT: x = getWidth() - pad - total; break;
            default: x = pad; break;
        }
        float y;
        switch (mLegend.getVerticalAlignment()) {
            case TOP: y = inside ? mContent.top + pad : pad; break;
            case CENTER: y = (getHeight() - rows * row) / 2; break;
            default: y = (inside ? mContent.bottom - pad : getHeight() - pad) - rows * row; break;
        }
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            mPaint.setColor(set.getColor());
            canvas.drawRect(x, y + (row - form) / 2, x + form, y + (row + form) / 2, mPaint);
            mPaint.setColor(TEXT_COLOR);
            String label = String.valueOf(set.getLabel());
            canvas.drawText(label, x + form + gap / 2, y + row / 2 + mPaint.getTextSize() / 3, mPaint);
            if (horizontal) {
                x += form + gap / 2 + mPaint.measureText(label) + gap;
            } else {
                y += row;
            }
        }
    }
}

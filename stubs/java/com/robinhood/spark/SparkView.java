/*
 * Stand-in for the Spark chart library's view (not served): draws the adapter's values as a line
 * scaled to the view and redraws when the adapter reports a change. It never animates.
 */
package com.robinhood.spark;

import android.animation.Animator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SparkView extends View {
    private SparkAdapter adapter;
    private Animator sparkAnimator;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };

    /**
     * attrs go only to View; the line's colour and width are fixed, whereas Spark reads its line
     * styling from XML attributes.
     */
    public SparkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        linePaint.setColor(Color.parseColor("#2BC4B6"));
    }

    public SparkAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(SparkAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        invalidate();
    }

    public Animator getSparkAnimator() {
        return sparkAnimator;
    }

    /**
     * Only stored, never run, whereas Spark uses its animator to animate the line when the data
     * changes.
     */
    public void setSparkAnimator(Animator sparkAnimator) {
        this.sparkAnimator = sparkAnimator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count < 2) {
            return;
        }
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            min = Math.min(min, adapter.getY(i));
            max = Math.max(max, adapter.getY(i));
        }
        float range = max > min ? max - min : 1;
        float height = getHeight() - linePaint.getStrokeWidth();
        Path path = new Path();
        for (int i = 0; i < count; i++) {
            float x = getWidth() * i / (float) (count - 1);
            float y = getHeight() - linePaint.getStrokeWidth() / 2 - (adapter.getY(i) - min) / range * height;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, linePaint);
    }
}

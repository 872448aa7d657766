/*
 * Keeps only a title array and a selected index. setTitles, setSelectedIndex and a tap each change
 * one of them and invalidate, and onDraw works out every position from the current width on each
 * pass. Titles come from the nts_titles layout attribute or from setTitles, which replaces them
 * outright.
 */
package com.obsavo.speedtest.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obsavo.speedtest.R;

/**
 * A row of titles shown as tabs; the selected one is underlined and drawn brighter. A tap on
 * another tab selects it and tells the listener: start first, end once the selection has moved.
 */
public class NavigationTabStrip extends View {

    public interface TabSelectedListener {
        void onStartTabSelected(String title, int index);

        void onEndTabSelected(String title, int index);
    }

    /**
     * Starts empty so onDraw and onTouchEvent always have a non-null array before any titles are
     * set.
     */
    private String[] titles = new String[0];
    private int selectedIndex = 0;
    private TabSelectedListener listener;

    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NavigationTabStrip(Context context) {
        this(context, null);
    }

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationTabStrip);
        CharSequence[] fromLayout = a.getTextArray(R.styleable.NavigationTabStrip_nts_titles);
        a.recycle();
        // getTextArray gives null when the attribute is absent, which leaves the empty array in
        // place.
        if (fromLayout != null) {
            titles = new String[fromLayout.length];
            for (int i = 0; i < fromLayout.length; i++) {
                titles[i] = fromLayout[i].toString();
            }
        }
        // Sizes are in dp scaled by density: on a density 2 screen the text is 28 px and the
        // underline 6 px.
        float density = getResources().getDisplayMetrics().density;
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(14 * density);
        indicatorPaint.setColor(Color.parseColor("#2BC4B6"));
        indicatorPaint.setStrokeWidth(3 * density);
    }

    public void setTitles(String... titles) {
        this.titles = titles;
        invalidate();
    }

    /**
     * Selects without telling the listener. There is no animation, so force changes nothing.
     */
    public void setSelectedIndex(int index, boolean force) {
        selectedIndex = index;
        invalidate();
    }

    public void setOnTabStripSelectedIndexListener(TabSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting selects. Other actions are still consumed so the rest of the
        // gesture keeps coming here, and a zero width is skipped before it becomes a divisor.
        if (event.getAction() != MotionEvent.ACTION_UP || titles.length == 0 || getWidth() == 0) {
            return true;
        }
        // Maps x to a slot by proportion and clamps it. With 3 titles on a 300 px view, x = 250
        // gives 250*3/300 = 2, and a touch past either edge clamps to 0 or 2.
        int index = Math.min(titles.length - 1, Math.max(0, (int) (event.getX() * titles.length / getWidth())));
        if (index != selectedIndex) {
            if (listener != null) {
                listener.onStartTabSelected(titles[index], index);
            }
            setSelectedIndex(index, true);
            if (listener != null) {
                listener.onEndTabSelected(titles[index], index);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titles.length == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / titles.length;
        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline below the middle by half the glyph height.
        float baseline = getHeight() / 2f - (titlePaint.descent() + titlePaint.ascent()) / 2;
        for (int i = 0; i < titles.length; i++) {
            titlePaint.setColor(i == selectedIndex ? Color.WHITE : Color.parseColor("#80FFFFFF"));
            canvas.drawText(titles[i], tabWidth * i + tabWidth / 2, baseline, titlePaint);
        }
        // Raises the line by half its stroke so the whole stroke stays inside the view's bottom
        // edge.
        float y = getHeight() - indicatorPaint.getStrokeWidth() / 2;
        canvas.drawLine(tabWidth * selectedIndex, y, tabWidth * (selectedIndex + 1), y, indicatorPaint);
    }
}

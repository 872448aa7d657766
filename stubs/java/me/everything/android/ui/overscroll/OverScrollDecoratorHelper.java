/*
 * Stand-in for the over-scroll decor library (not served): gives a list the platform's
 * over-scroll effect.
 */
package me.everything.android.ui.overscroll;

import android.view.View;
import android.widget.ListView;

public class OverScrollDecoratorHelper {
    public static void setUpOverScroll(ListView listView) {
        // Only the platform's over-scroll glow, not the library's elastic bounce.
        listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }
}

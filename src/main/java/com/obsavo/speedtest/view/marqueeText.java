/*
 * A TextView that always claims to have focus, so marquee scrolling of ellipsized text runs
 * without the view holding real focus.
 */
package com.obsavo.speedtest.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class marqueeText extends TextView{
    /**需要两个参数的构造函数*/
    public marqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //需要三个参数的构造函数
    public marqueeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public marqueeText(Context context) {
        super(context);
    }

    /**
     * Returns true unconditionally, whatever the view's actual focus state.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}

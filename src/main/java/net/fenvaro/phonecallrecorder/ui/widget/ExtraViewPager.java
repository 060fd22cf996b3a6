/*
 * A ViewPager whose touch paging is off by default. While enableScroll is false it neither
 * intercepts nor consumes touches, so swipes reach child views and pages change only through code.
 */
package net.fenvaro.phonecallrecorder.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ExtraViewPager extends ViewPager {

    private boolean enableScroll = false;

    public ExtraViewPager(Context context) {
        super(context);
    }

    public ExtraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableScroll(boolean enableScroll){
        this.enableScroll = enableScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!enableScroll){
            // Returning false leaves the gesture to child views instead of starting a page drag.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!enableScroll){
            return false;
        }
        return super.onTouchEvent(ev);
    }
}

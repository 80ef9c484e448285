/*
 * A ViewPager that reports the horizontal drag direction to an OnSwipeOutListener while ViewPager
 * still handles interception. onInterceptTouchEvent records the x position on touch-down. On each
 * later move event it calls onSwipeOutAtStart when the finger is right of that point and
 * onSwipeOutAtEnd when it is left of it. currentPage is kept separately through onPageSelected.
 */
package com.ixrezo.RestaurantesBolivia.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean isPagingEnabled = true;
    float mStartDragX;
    OnSwipeOutListener mListener;
    private int currentPage;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }



    /**
     * Not an override. currentPage changes only when some caller invokes this, independent of
     * ViewPager's own current item.
     */
    public void onPageSelected (int position){
        currentPage=position;
        Log.w("la actual pagina es",""+currentPage);
    }

    public int getCurrentPage(){
        return currentPage;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.w("intercepto el metodo","-----");
        float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartDragX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.w("metodo move","---"+x+"===="+mStartDragX);
                // Runs for each move event that reaches this method, so one drag can call the
                // listener many times, and an x equal to the start calls neither method. A
                // listener must be set before touches arrive, because it is called without a
                // check.
                if (mStartDragX < x) {
                    mListener.onSwipeOutAtStart();
                }else if (mStartDragX > x) {
                    mListener.onSwipeOutAtEnd();
                }
                break;
        }
        // The listener calls do not change the result; ViewPager alone decides whether to take the
        // gesture.
        return super.onInterceptTouchEvent(ev);
    }

    public interface OnSwipeOutListener {
        public void onSwipeOutAtStart();
        public void onSwipeOutAtEnd();
    }

}

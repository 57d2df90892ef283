/*
 * Detects a rightward swipe from only the down and up positions of a touch and calls the
 * overridable onSwipeRight.
 */
package com.fennevex.njct.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/** Calls onSwipeRight when a touch moves mostly rightwards by more than 100 dp. */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE_DP = 100;
    private final float swipeDistance;
    private float downX, downY;

    public OnSwipeTouchListener(Context context) {
        // The threshold in pixels: at density 2, 100 dp becomes 200 px.
        swipeDistance = SWIPE_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates stay fixed even if the view scrolls under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getRawX() - downX;
                // Example at density 2: moving 250 px right and 40 px down fires, while 250 px
                // right and 300 px down does not.
                if (dx > swipeDistance && dx > Math.abs(event.getRawY() - downY)) {
                    onSwipeRight();
                    return true;
                }
                break;
        }
        return false;
    }

    public void onSwipeRight() {
    }
}

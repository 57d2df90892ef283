/*
 * Clips drawing to an outline that the provider rebuilds from the radius field each time it is
 * asked, so changing the field and invalidating the outline is enough to re-round the image.
 */
package com.fennevex.njct.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.fennevex.njct.R;

/** An ImageView clipped to a rounded rectangle; the corner radius comes from app:radius. */
public class RoundedImageView extends AppCompatImageView {

    private float radius;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        // getDimension converts dp or sp units to pixels; without the attribute the radius is 0
        // and the corners stay square.
        radius = a.getDimension(R.styleable.RoundedImageView_radius, 0);
        // recycle returns the TypedArray to the system for reuse.
        a.recycle();
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Example: a 200 by 100 view with a 16 px radius clips to that box with 16 px
                // corners.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateOutline();
    }
}

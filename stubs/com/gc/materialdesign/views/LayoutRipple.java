/*
 * Stand-in for LayoutRipple of the MaterialDesign library, which no registry here serves: a plain
 * RelativeLayout that keeps the ripple speed it is given and draws no ripple.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {

    private int rippleSpeed;

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRippleSpeed(int rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }
}

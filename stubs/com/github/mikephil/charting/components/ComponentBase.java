// Stand-in for MPAndroidChart (a renderer): common settings of the chart parts (enabled, typeface, text size/colour).
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected Typeface typeface;
    protected float textSize = 10f;
    protected int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }

    public void setTypeface(Typeface tf) { this.typeface = tf; }

    public Typeface getTypeface() { return typeface; }

    public void setTextSize(float size) { this.textSize = size; }

    public float getTextSize() { return textSize; }

    public int getTextColor() { return textColor; }
}

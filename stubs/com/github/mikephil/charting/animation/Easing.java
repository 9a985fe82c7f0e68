// Stand-in for MPAndroidChart (a renderer): easing options; the charts accept them and draw at once.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { EaseInOutQuad }
}

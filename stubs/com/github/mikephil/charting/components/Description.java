// Stand-in for MPAndroidChart (a renderer): the chart description text, drawn at the bottom right when enabled.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public String getText() { return text; }
}

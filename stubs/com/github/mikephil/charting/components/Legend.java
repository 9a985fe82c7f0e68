// Stand-in for MPAndroidChart (a renderer): legend settings kept by the chart; drawn as a row/column of colour squares with labels.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, RIGHT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public enum LegendForm { SQUARE, CIRCLE }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private LegendForm form = LegendForm.SQUARE;
    private float formSize = 8f;
    private float xEntrySpace = 6f;

    public void setVerticalAlignment(LegendVerticalAlignment a) { this.verticalAlignment = a; }

    public LegendVerticalAlignment getVerticalAlignment() { return verticalAlignment; }

    /**
     * This setter and setDrawInside are ignored in this stub, unlike MPAndroidChart, which uses
     * both to place the legend.
     */
    public void setHorizontalAlignment(LegendHorizontalAlignment a) { }

    public void setOrientation(LegendOrientation o) { this.orientation = o; }

    public LegendOrientation getOrientation() { return orientation; }

    public void setDrawInside(boolean drawInside) { }

    public void setForm(LegendForm form) { this.form = form; }

    public LegendForm getForm() { return form; }

    public void setFormSize(float size) { this.formSize = size; }

    public float getFormSize() { return formSize; }

    public void setXEntrySpace(float space) { this.xEntrySpace = space; }

    public float getXEntrySpace() { return xEntrySpace; }
}

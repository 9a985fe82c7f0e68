/*
 * A chart MarkerView whose text is rebuilt for every highlighted entry, combining the x label from
 * the given axis formatter with the entry's y value as a whole count.
 */
package com.velviria.merchant_2017.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.velviria.merchant_2017.R;

/**
 * Marker shown over a highlighted bar: its x label and its bike count.
 */
public class XYMarkerView extends MarkerView {

    /**
     * Found once in the constructor from the inflated marker layout, and reused for every
     * highlight.
     */
    private TextView tvContent;
    /**
     * Must accept a null AxisBase, because refreshContent passes none.
     */
    private IAxisValueFormatter xAxisValueFormatter;

    public XYMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter) {
        super(context, R.layout.view_chart_marker);
        this.xAxisValueFormatter = xAxisValueFormatter;
        // Must come after super, which inflates the layout that contains this view.
        tvContent = findViewById(R.id.marker_content_tv);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The y value is truncated toward zero, so 3.9 would show as 3.
        tvContent.setText(xAxisValueFormatter.getFormattedValue(e.getX(), null) + "：" + (int) e.getY() + "辆");
        // The text is set before super runs, so the marker is measured with the new text.
        super.refreshContent(e, highlight);
    }
}

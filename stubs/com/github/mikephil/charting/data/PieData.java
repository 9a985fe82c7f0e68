// Stand-in for MPAndroidChart (a renderer): the one pie data set.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.Collections;

public class PieData extends ChartData<IPieDataSet> {
    public PieData(IPieDataSet dataSet) { super(new ArrayList<IPieDataSet>(Collections.singletonList(dataSet))); }

    public IPieDataSet getDataSet() { return dataSets.get(0); }
}

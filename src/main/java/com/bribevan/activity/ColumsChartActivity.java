package com.bribevan.activity;

/**
 * Vertical column chart (柱状图, function type "barchart") of one board: the bar chart screen,
 * with the selected series drawn by the chart page as columns.
 */
public class ColumsChartActivity extends BarChartActivity {

    @Override
    protected String chartType() {
        return "'column'";
    }
}

package com.dratazo.shanwoxing.common.provider;

import com.dratazo.shanwoxing.common.model.PieChartData;

/**
 * Gives the pie chart's data to its renderer.
 */
public interface PieChartDataProvider {

    PieChartData getPieChartData();

    void setPieChartData(PieChartData data);
}

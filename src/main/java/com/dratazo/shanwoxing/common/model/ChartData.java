package com.dratazo.shanwoxing.common.model;

/**
 * The data that a chart view shows (BaseChartView.getChartData).
 */
public abstract class ChartData {
}

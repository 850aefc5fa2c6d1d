/*
 * Plain mutable holder: a float array, empty by default, plus integer width and height.
 */
package com.dratazo.shanwoxing.common.system;

public class SizeHolder {
    public float[] values = new float[0];
    public int width;
    public int height;
}

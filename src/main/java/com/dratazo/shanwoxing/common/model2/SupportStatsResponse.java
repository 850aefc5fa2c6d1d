/*
 * A reply giving an int support count and a reach rate held as a String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class SupportStatsResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public int supportCount;
        public String reachRate;
    }
}

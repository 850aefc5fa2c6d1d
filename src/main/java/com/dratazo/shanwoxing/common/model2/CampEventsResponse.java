/*
 * A reply whose nested result lists DonationRecord entries under the field CampEventList, next to
 * a success flag.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class CampEventsResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public List<DonationRecord> CampEventList;
    }
}

/*
 * A reply wrapping a success flag and a result that holds a list of CampEventItem entries.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class CampEventListResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public List<CampEventItem> eventList;
    }
}

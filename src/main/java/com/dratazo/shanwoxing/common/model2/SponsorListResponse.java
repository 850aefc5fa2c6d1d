/*
 * A reply with a success flag and a result holding a list of Sponsor entries.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class SponsorListResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public List<Sponsor> sponsorList;
    }
}

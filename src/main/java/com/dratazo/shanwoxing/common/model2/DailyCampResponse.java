/*
 * A reply saying whether the daily camp can be joined, with a Reason String and the camp's title,
 * advert photo, sponsor, int status and id.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class DailyCampResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean canJoinFlag;
        public String Reason;
        public DailyCamp DailyCampInfo;

        /**
         * This is an inner class, so its instances hold a reference to the enclosing Result.
         */
        public class DailyCamp implements Serializable {
            public String campTitle;
            public String campAdvPhoto;
            public String sponsorName;
            public String sponsorLogo;
            public int status;
            public String dCampId;
        }
    }
}

/*
 * A reply carrying a list of fund choices, each with an id, title, short intro and vote table
 * photo reference.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class CampFundChoiceResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public List<CampFundChoice> CampFundChoiceList;

        /**
         * This class is inner, not static, so each instance holds a reference to the Result that
         * encloses it.
         */
        public class CampFundChoice implements Serializable {
            public String id;
            public String title;
            public String introShort;
            public String voteTablePhoto;
        }
    }
}

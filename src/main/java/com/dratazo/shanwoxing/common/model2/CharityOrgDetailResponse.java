/*
 * A reply describing a fund and its charity organisation: ids, title, photos, date range, total,
 * short intro, status and a list of CampEventContent entries.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class CharityOrgDetailResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String fundId;
        public String charityOrgId;
        public String title;
        public String eventBackgroundPhoto;
        public String createDate;
        public String endDate;
        public String fundTotal;
        public String charityOrgLogo;
        public String introMainPhoto;
        public String charityOrgName;
        public String introdShort;
        /**
         * This is the only primitive field in the result, so it reads 0 when absent while the
         * others read null.
         */
        public int status;
        public List<CampEventContent> eventList;
    }
}

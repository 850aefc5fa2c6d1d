/*
 * A reply describing a company with an int id, name, logo, website, int page count and a map of
 * HTML intro text keyed by Integer.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.Map;

public class CompanyInfoResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public int companyId;
        public String name;
        public String squareLogo;
        public String websiteUrl;
        public int introdPageNum;
        public Map<Integer, String> htmlIntrod;
    }
}

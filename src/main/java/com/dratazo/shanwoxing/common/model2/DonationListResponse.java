/*
 * A reply listing one member's donations. Each entry gives the fund id, title and photo, creation
 * time, amount, donation id and status, all as Strings, so status codes and amounts need parsing
 * before any comparison.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class DonationListResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String memberId;
        public List<Donation> donationList;

        public class Donation implements Serializable {
            public String fundId;
            public String fundTitle;
            public String fundPhoto;
            public String createTime;
            public String amount;
            public String donationId;
            public String status;
        }
    }
}

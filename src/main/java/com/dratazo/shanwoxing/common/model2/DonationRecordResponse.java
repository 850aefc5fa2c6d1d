/*
 * A reply giving a payment record id and the list of DonationMember rows under it.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class DonationRecordResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String payRecordId;
        public List<DonationMember> donationList;
    }
}

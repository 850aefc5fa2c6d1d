/*
 * A reply for a camp payment record in which every field is a String, including ids, types,
 * amount, status and times. Callers must convert amounts and codes themselves, and a missing field
 * reads null rather than 0.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class CharityCampPayRecordResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String charityCampId;
        public String charityCampPhoto;
        public String charityCampTitle;
        public String payRecordId;
        public String donationSourceType;
        public String paymentType;
        public String payRecordAmount;
        public String payRecordPaidTime;
        public String fundId;
        public String fundPhoto;
        public String fundTitle;
        public String status;
        public String payRecordCreateTime;
        public String payRecordPayType;
        public String payRecordPhotoId;
    }
}

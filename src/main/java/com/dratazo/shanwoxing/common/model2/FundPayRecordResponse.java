/*
 * A reply describing one fund payment record: ids, photo, times, pay type, amount and status, plus
 * the fund's title and photo and the payment and source types. Every field is a String that
 * defaults to null.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class FundPayRecordResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String payRecordId;
        public String payRecordPhotoId;
        public String payRecordCreateTime;
        public String payRecordPaidTime;
        public String payRecordPayType;
        public String payRecordAmount;
        public String status;
        public String fundId;
        public String fundTitle;
        public String fundPhoto;
        public String paymentType;
        public String donationSourceType;
    }
}

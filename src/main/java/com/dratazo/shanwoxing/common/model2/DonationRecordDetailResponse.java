/*
 * A reply describing one donation with its times and member and fund details, plus the matching
 * payment record's id, pay type, times and amount. Every field is a String, so it defaults to null
 * and any numeric or time value needs parsing.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class DonationRecordDetailResponse implements Serializable {
    public boolean success;
    public DonationRecordDetailResponse.Result result;

    public class Result implements Serializable {
        public String donationId;
        public String createTime;
        public String memberId;
        public String paidTime;
        public String fundId;
        public String fundPhoto;
        public String fundTitle;
        public String fundTotal;
        public String paymentType;
        public String status;
        public String amount;
        public String payRecordPayType;
        public String payRecordCreateTime;
        public String payRecordPaidTime;
        public String payRecordAmount;
        public String payRecordId;
    }
}

/*
 * A reply describing a payment record's state: ids, times, pay type, fund title and photo, and an
 * int status. The amount appears twice, as a Double and as a String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class PayRecordStatusResponse implements Serializable {
    public boolean success;
    public PayRecordStatusResponse.Result result;

    public class Result implements Serializable {
        public String payRecordId;
        public String memberId;
        public String fundId;
        public String payRecordCreateTime;
        public String payRecordPaidTime;
        public String payRecordPayType;
        public String fundDecisionId;
        /**
         * This is a boxed Double that reads null when absent, so check it before unboxing.
         */
        public Double amount;
        public String payRecordAmount;
        public String createTime;
        public String paidTime;
        public String fundTitle;
        public String fundPhoto;
        public int status;

    }
}

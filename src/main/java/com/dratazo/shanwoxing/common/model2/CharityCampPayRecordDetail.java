/*
 * A reply describing one camp payment record: its ids, times, typed amount and status, along with
 * the linked fund's and camp's titles and photos.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class CharityCampPayRecordDetail implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable{
        public String fundId;
        public String payRecordId;
        public String payRecordPhotoId;
        public String payRecordCreateTime;
        public String payRecordPaidTime;
        public int paymentType;
        /**
         * This is held as a float, while CharityCampPayRecordResponse holds a field of the same
         * name as a String.
         */
        public float payRecordAmount;
        public int donationSourceType;
        public int charityCampId;
        public int status;
        public String fundPhoto;
        public String fundTitle;
        public String charityCampPhoto;
        public String charityCampTitle;

    }
}

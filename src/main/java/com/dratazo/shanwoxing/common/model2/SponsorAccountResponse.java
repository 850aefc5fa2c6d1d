/*
 * A reply describing a sponsor account: member id, balance, name, count and amount from supported
 * camps, and donation amount, all held as Strings.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class SponsorAccountResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String memberId;
        public String accBalance;
        public String name;
        public String numOfCampSupported;
        public String amountFromCampSupported;
        public String donationAmount;
    }
}

/*
 * A reply giving an action flag, a sponsor name and logo, and two Double amounts.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class SponsorInfoResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean action;
        /**
         * Both Doubles read null when absent, so check them before unboxing.
         */
        public Double amountPerSupport;
        public Double accBalance;
        public String sponsorLogo;
        public String sponsorName;
    }
}

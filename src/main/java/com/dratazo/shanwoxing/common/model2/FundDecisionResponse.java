/*
 * A reply giving a result flag, a reason String and the id of the fund decision.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class FundDecisionResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean resultFlag;
        public String reason;
        public String fundDecisionId;
    }
}

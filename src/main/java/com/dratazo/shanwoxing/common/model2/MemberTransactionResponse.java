/*
 * A reply with a success flag and reason, and a result listing one member's MemberFundTransaction
 * rows.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class MemberTransactionResponse implements Serializable {
    public boolean success;
    public String reason;
    public Result result;

    public class Result implements Serializable {
        public String memberId;
        public List<MemberFundTransaction> mbrFundTransactionList;
    }
}

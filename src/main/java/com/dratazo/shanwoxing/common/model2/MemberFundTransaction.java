/*
 * One transaction row linking a fund decision, a fund and a camp, with time, amount, type and
 * status, all held as Strings.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class MemberFundTransaction implements Serializable {
    public String fundDecisionId;
    public String fundId;
    public String fundTitle;
    public String campId;
    public String campTitle;
    public String createTime;
    public String amount;
    public String type;
    public String status;

    public MemberFundTransaction() {
    }
}

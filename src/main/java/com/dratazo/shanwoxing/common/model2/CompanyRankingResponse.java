/*
 * A reply listing ranked companies under memberList, each with a rank, company id, logo photo,
 * name and effort total.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class CompanyRankingResponse implements Serializable {
    public boolean success;
    public CompanyRankingResponse.Result result;

    public class Result implements Serializable {
        public List<CompanyRank> memberList;

        public class CompanyRank implements Serializable {
            public int ranking;
            public int companyId;
            public String sequareLogoPhoto;
            public String companyName;
            /**
             * Effort is a long here, while MemberRankingResponse keeps effort as an int.
             */
            public long effort;
        }
    }
}

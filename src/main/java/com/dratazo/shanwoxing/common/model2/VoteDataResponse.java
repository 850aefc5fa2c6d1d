/*
 * A reply listing vote data per fund: id, title, vote count as a String, a percent and an int
 * voteColorRes.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class VoteDataResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable{
        public List<VoteData> voteDataList;

        public class VoteData implements Serializable {
            public String fundId;
            public String fundTitle;
            public String numOfVote;
            /**
             * This is a boxed Integer, so it can be null and needs a check before unboxing.
             */
            public Integer votePercent;
            public int voteColorRes;
        }
    }
}

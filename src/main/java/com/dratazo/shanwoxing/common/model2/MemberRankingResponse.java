/*
 * A reply listing ranked members, each with an int rank, int member type, photo id, nickname,
 * photo path and int effort.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class MemberRankingResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public List<MemberRank> memberList;

        public class MemberRank implements Serializable {
            public int ranking;
            /**
             * This is a primitive int, so an absent member type reads as 0 rather than null.
             */
            public int mbrType;
            public String photoId;
            public String nickName;
            public String wcPhotoPath;
            public int effort;
        }
    }
}

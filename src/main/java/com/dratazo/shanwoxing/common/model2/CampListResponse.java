/*
 * A reply listing the camps tied to one member id. Each camp has an id, title, photo id, int
 * status, creation time and period flag.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class CampListResponse implements Serializable {
    public boolean success;
    public CampListResponse.Result result;

    public class Result implements Serializable {
        public String memberId;
        public List<Camp> campList;

        public class Camp implements Serializable {
            public String campId;
            public String title;
            public String mainPhotoId;
            /**
             * This is a primitive int, so a missing value reads as 0 rather than null.
             */
            public int status;
            public String createTime;
            public boolean periodCamp;
        }
    }
}

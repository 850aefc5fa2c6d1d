/*
 * A reply shaped like MemberProfileDetailResponse, but with a photoId in place of wcPhotoPath.
 * Every field is a String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class MemberProfileResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String vid;
        public String nickname;
        public String photoId;
        public String gender;
        public String phoneNum;
        public String memberId;
        public String birthday;
    }
}

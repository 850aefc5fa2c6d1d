/*
 * A reply holding a member's profile: member id, vid, nickname, photo path, gender, phone number
 * and birthday, each as a String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class MemberProfileDetailResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String memberId;
        public String vid;
        public String nickname;
        public String wcPhotoPath;
        public String gender;
        public String phoneNum;
        public String birthday;
    }
}

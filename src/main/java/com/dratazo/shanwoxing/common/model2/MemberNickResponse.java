/*
 * A reply with a success flag and reason, and a result giving a member's gender, photo path, id
 * and nickname.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class MemberNickResponse implements Serializable {
    public boolean success;
    public String reason;
    public Result result;

    public class Result implements Serializable {
        public String gender;
        public String wcPhotoPath;
        public String memberId;
        public String nickName;
    }
}

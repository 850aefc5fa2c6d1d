/*
 * A reply for a login attempt: a success flag and reason, then a login_success flag and the
 * member's id, photo id and nickname.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class LoginResponse implements Serializable {
    public boolean success;
    public String reason;
    public Result result;

    public class Result implements Serializable {
        public boolean login_success;
        public MemberInfo member_info;

        public class MemberInfo implements Serializable {
            public String id;
            public String photoId;
            public String nickname;
        }
    }
}

/*
 * A reply with a success flag and reason, and a result giving a user's id, nickname, photo id and
 * its own success flag.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class UserInfoResponse implements Serializable {
    public boolean success;
    public String reason;
    public Result result;

    public class Result implements Serializable {
        public String id;
        public String nickname;
        public String photoId;
        public boolean success;
    }
}

/*
 * A reply for registration giving a register_success flag, an int vid and a String member_id.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class RegisterResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean register_success;
        public int vid;
        public String member_id;
    }
}

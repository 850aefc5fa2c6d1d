/*
 * A reply with a success flag and reason, and a result pairing a requestResult flag with a phone
 * number.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class PhoneRequestResponse implements Serializable {
    public boolean success;
    public String reason;
    public Result result;

    public class Result implements Serializable{
        public boolean requestResult;
        public String phoneNum;
    }
}

/*
 * A reply with the same shape as ReasonResponse: a success flag, a reason, and a result carrying
 * its own success flag.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class SuccessResponse implements Serializable {
    public boolean success;
    public String reason;
    public Result result;

    public class Result implements Serializable {
        public boolean success;
    }
}

/*
 * A reply with an outer success flag and reason, and a second success flag nested in the result.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class ReasonResponse implements Serializable {
    public boolean success;
    public String reason;
    public Result result;

    public class Result implements Serializable {
        public boolean success;
    }
}

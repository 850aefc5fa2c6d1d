/*
 * A reply like UpdateFlagResponse, with an added reason String beside the success flag.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class UpdateStatusResponse implements Serializable {
    public boolean success;
    public String reason;
    public Result result;

    public class Result implements Serializable {
        public boolean update;
    }
}

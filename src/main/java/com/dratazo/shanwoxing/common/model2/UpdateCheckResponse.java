/*
 * A reply whose result pairs an update flag with a reason String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class UpdateCheckResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean update;
        public String reason;
    }
}

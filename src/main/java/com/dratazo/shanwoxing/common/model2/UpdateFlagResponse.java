/*
 * A reply with a success flag and a nested update flag.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class UpdateFlagResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean update;
    }
}

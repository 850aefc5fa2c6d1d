/*
 * A reply with a success flag and a result pairing an update flag with a createTime String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class CreateTimeUpdateResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean update;
        public String createTime;
    }
}

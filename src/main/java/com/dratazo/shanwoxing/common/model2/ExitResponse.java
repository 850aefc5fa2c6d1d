/*
 * A reply with a success flag and a nested exit flag.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class ExitResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean exit;
    }
}

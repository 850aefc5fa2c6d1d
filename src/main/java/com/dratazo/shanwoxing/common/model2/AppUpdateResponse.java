/*
 * A reply holding a success flag and a nested result with a force-update flag and a link String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class AppUpdateResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean forceUpdate;
        public String updateLink;
    }
}

/*
 * A reply giving an int version, an update flag and a list of update actions. Each action is an
 * action String with a map from String to String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class VersionUpdateResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public int version;
        public boolean update;
        public List<UpdateAction> updateAction;

        public class UpdateAction implements Serializable {
            public String action;
            public Map<String, String> value;
        }
    }
}

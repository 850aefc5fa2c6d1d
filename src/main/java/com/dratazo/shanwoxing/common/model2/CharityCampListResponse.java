/*
 * A reply with a success flag, a reason String and a result listing CharityCampItem entries.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class CharityCampListResponse implements Serializable {
    public boolean success;
    public String reason;
    public Result result;

    public class Result implements Serializable {
        public List<CharityCampItem> CharityCampList;
    }
}

/*
 * A reply whose result carries only an intro page count, held as a String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class IntroPageNumResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String introPageNum;
    }
}

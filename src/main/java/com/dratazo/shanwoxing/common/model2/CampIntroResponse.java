/*
 * A reply giving a camp's title, fund id, page count and a list of HTML intro pages.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class CampIntroResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String title;
        public String fundId;
        /**
         * The page count is held as a String, so any numeric use needs parsing first.
         */
        public String introPageNum;
        public List<HtmlIntro> htmlIntroList;

        public class HtmlIntro implements Serializable {
            public String htmlIntro;
        }
    }
}

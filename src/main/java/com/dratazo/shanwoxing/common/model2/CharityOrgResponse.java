/*
 * A reply describing a charity organisation by id, name, long intro, square logo photo and
 * website, each held as a String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class CharityOrgResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public String charityOrgId;
        public String longIntro;
        public String name;
        public String squareLogoPhoto;
        public String website;
    }
}

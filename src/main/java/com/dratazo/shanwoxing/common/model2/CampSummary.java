/*
 * A flat serializable summary of a camp and its sponsor, with every field a String that defaults
 * to null.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class CampSummary implements Serializable {
    public String campId;
    public String campTitle;
    public String campPhotoId;
    public String introMainPhoto;
    public String sponsorName;
    public String sponsorLogoId;
}

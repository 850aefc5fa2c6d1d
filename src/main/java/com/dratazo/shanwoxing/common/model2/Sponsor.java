/*
 * A sponsor entry with an int id, a name and a horiLogoPhoto String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class Sponsor implements Serializable {
    public int sponsorId;
    public String sponsorName;
    public String horiLogoPhoto;
}

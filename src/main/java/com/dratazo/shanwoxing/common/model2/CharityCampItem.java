/*
 * A camp list entry with an id, title, photo and amount, all held as Strings.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class CharityCampItem implements Serializable {
    public String CharityCampId;
    public String CharityCampTitle;
    public String CharityCampPhoto;
    public String CharityCampAmount;
}

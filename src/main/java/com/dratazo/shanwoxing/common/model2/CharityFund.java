/*
 * A fund list entry with an id, small photo, title and total, all held as Strings.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class CharityFund implements Serializable {

    public String id;
    public String mainSmallPhoto;
    public String title;
    public String fundTotal;

}

/*
 * An event entry with an int type and an untyped Object content that callers must cast, plus
 * paired flags and Strings for HTML content and intro.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class CampEventItem implements Serializable {
    public String paymentrecordId;
    public String eventId;
    public int type;
    public Object content;
    public String createDate;
    public String amount;
    public boolean htmlContentMode;
    public String htmlContent;
    public boolean htmlIntroMode;
    public String htmlIntro;
}

/*
 * A serializable event entry in which every field, including amount and date, is a String that
 * defaults to null.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class CampEventContent implements Serializable {
    public String eventId;
    public String paymentrecordId;
    public String type;
    public String content;
    public String createDate;
    public String amount;
}

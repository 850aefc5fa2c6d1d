/*
 * A donation record with content, type, date, amount and a percentAge String, plus paired flags
 * and Strings for HTML content and intro.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class DonationRecord implements Serializable {

    public String id;
    public String paymentRecordId;
    public String content;
    public String type;
    public String createDate;
    public String amount;
    public String percentAge;
    public boolean htmlContentMode;
    public String htmlContent;
    public boolean htmlIntroMode;
    public String htmlIntro;
}

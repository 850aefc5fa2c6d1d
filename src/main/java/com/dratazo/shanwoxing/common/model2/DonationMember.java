/*
 * One donor row: donation, member and photo ids, type, amount and nickname, all held as Strings.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class DonationMember implements Serializable {
    public String donationId;
    public String memberId;
    public String type;
    public String amount;
    public String mbrPhotoId;
    public String mbrNickName;
}

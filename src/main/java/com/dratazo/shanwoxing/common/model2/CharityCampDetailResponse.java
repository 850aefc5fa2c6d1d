/*
 * A reply describing one charity camp in full, plus a flag saying whether it is already supported.
 * The result nests the camp, which in turn nests a sponsor list and a four-option answer set.
 * Primitive fields read 0, 0.0 or false when never set, while the Integer fields read null.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;
import java.util.List;

public class CharityCampDetailResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable{
        public CharityCamp charityCamp;
        public boolean supportedFlag;

        public class CharityCamp implements Serializable {
            public int id;
            public String title;
            /**
             * The dates and cycle fields are kept as Strings, so ordering or arithmetic on them
             * needs parsing first.
             */
            public String startdate;
            public String cyclenumber;
            public String cyclenoofdate;
            public String enddate;
            public String smallHorPhoto;
            public String smallVertPhoto;
            public String eventUsagePhoto;
            public String introMainPhoto;
            public int actionType;
            public ActionAnswer actionanswer;
            public int advertisers;
            public int campType;
            public String actionquestion;
            public String introdlong;
            public String introdshort;
            public String actionadvphoto;
            public boolean isPublic;
            /**
             * The boxed Integer fields from here on can be null, and unboxing one into an int
             * throws NullPointerException.
             */
            public Integer periodNum;
            public Integer status;
            public List<CampSponsor> sponsorList;
            public Integer targetType;
            public Integer numOfTarget;
            public Integer maxDonationAmount;
            public String provice;
            public String city;
            public String district;
            /**
             * The coordinates are primitive doubles, so an unset location reads as 0.0, 0.0 rather
             * than null.
             */
            public double latitude;
            public double longitude;
            public Integer donationTOne;
            public Integer donationTTwo;
            public Integer donationTThree;
            public Integer numPeopleTOne;
            public Integer numPeopleTTwo;
            public Integer numPeopleTThree;
            public double amountPerSupport;

            public class CampSponsor implements Serializable {
                public String logo;
                public int id;
            }

            /**
             * This holds one String per option, in fields named A to D.
             */
            public class ActionAnswer implements Serializable {
                public String A;
                public String B;
                public String C;
                public String D;
            }
        }
    }
}

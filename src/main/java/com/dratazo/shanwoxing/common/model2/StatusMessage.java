/*
 * A message with flag, code, from, to and data fields, all held as Strings.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class StatusMessage implements Serializable {
    public String flag;
    public String code;
    public String from;
    public String to;
    public String data;
}

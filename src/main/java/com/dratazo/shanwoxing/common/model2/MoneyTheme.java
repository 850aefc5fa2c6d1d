/*
 * Pairs a money String with a theme String.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

public class MoneyTheme implements Serializable {
    public String money;
    public String theme;

    public MoneyTheme() {
    }
}

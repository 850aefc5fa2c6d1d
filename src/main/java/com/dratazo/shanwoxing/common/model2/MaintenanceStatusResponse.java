/*
 * A reply with two flags, maintFlag and presetMaintFlag, plus from and to Strings bounding the
 * server maintenance window.
 */
package com.dratazo.shanwoxing.common.model2;

import java.io.Serializable;

/**
 * 维护中状态。
 */
public class MaintenanceStatusResponse implements Serializable {
    public boolean success;
    public Result result;

    public class Result implements Serializable {
        public boolean maintFlag;
        public boolean presetMaintFlag;
        public String serverMaintFrom;
        public String serverMaintTo;
    }
}

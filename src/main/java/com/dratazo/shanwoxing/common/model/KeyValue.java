package com.dratazo.shanwoxing.common.model;

/**
 * One row of the local appData table: its id, key and value.
 */
public class KeyValue {
    public int id;
    public String key;
    public String value;

    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}

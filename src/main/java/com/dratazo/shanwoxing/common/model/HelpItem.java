package com.dratazo.shanwoxing.common.model;

/**
 * One entry of the stored "HelpContent" JSON: the question and the address of its answer page.
 */
public class HelpItem {
    public String QaA;
    public String Question;
}

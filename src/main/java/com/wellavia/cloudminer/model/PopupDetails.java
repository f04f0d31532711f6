package com.wellavia.cloudminer.model;

/**
 * One announcement under "announcement", shown by the dashboard's popup.
 */
public class PopupDetails {
    private String step1, step2, step3;

    public String getStep1() {
        return step1;
    }

    public String getStep2() {
        return step2;
    }

    public String getStep3() {
        return step3;
    }
}

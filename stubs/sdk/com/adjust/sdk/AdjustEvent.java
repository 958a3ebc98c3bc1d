/*
 * Stand-in for the Adjust Android SDK 4.x event (see Adjust.java): an event token, with a revenue
 * and its currency when one is set.
 */
package com.adjust.sdk;

public class AdjustEvent {

    private final String eventToken;
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public String getEventToken() {
        return eventToken;
    }

    /** Null when no revenue was set. */
    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }
}

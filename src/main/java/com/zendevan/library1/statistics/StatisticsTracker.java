/*
 * Collects a page, widget and action for one event and hands them to UcLoginStatisticsUtils on
 * send, which fills code and extra with empty strings. Any part left unset is sent as an empty
 * string, not null.
 */
package com.zendevan.library1.statistics;

/** Builds one user-center event: newEvent().page(..).widget(..).action(..).send(). */
public class StatisticsTracker {
    private String page = "";
    private String widget = "";
    private String action = "";

    public static StatisticsTracker newEvent() {
        return new StatisticsTracker();
    }

    public StatisticsTracker page(String page) {
        this.page = page;
        return this;
    }

    public StatisticsTracker widget(String widget) {
        this.widget = widget;
        return this;
    }

    public StatisticsTracker action(String action) {
        this.action = action;
        return this;
    }

    public void send() {
        UcLoginStatisticsUtils.sendLoginPageEvent(page, widget, action);
    }
}

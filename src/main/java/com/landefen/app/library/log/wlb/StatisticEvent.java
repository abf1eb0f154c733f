/*
 * Carries one analytics event's fields to WlbReporter.report, which copies each field into a
 * WlbPropEvent. Callers fill a Builder through chained setters and call build, which passes the
 * Builder to the private constructor so its current values are copied over at that moment. The
 * event has no setters, and only actionId has a public getter; WlbReporter reads the other fields
 * directly through package access, so both classes must stay in the same package.
 */
package com.landefen.app.library.log.wlb;

import androidx.annotation.NonNull;

import com.landefen.app.support.annotation.WebConfigMarker;

import java.util.HashMap;
import java.util.Map;

@WebConfigMarker
public class StatisticEvent {
    String actionId;
    String adSource;
    String column1;
    String column2;
    String column3;
    String column4;
    String column5;
    /**
     * Stays null unless putExtend or putAllExtend added something, so readers must allow for null;
     * the constructor stores the Builder's map object itself, so a putExtend after build also
     * changes events already built.
     */
    Map<String, String> extend;
    String htmlVersion;
    String lastLink;
    String left;
    String top;
    String pageName;
    String picId;
    String position;
    String presentLink;
    String requestType;
    /**
     * When true, WlbReporter calls sendNow on the built event instead of send.
     */
    boolean sendNow;
    String taskId;
    String type;

    /**
     * Collects the fields with setters that return this for chaining; any String field never set
     * stays null in the built event.
     */
    public static class Builder {
        String actionId;
        String adSource;
        String column1;
        String column2;
        String column3;
        String column4;
        String column5;
        Map<String, String> extend;
        String htmlVersion;
        String lastLink;
        String left;
        String top;
        String pageName;
        String picId;
        String position;
        String presentLink;
        String requestType;
        /**
         * Starts false and can only be switched on, through setSendNow; nothing turns it back off
         * for later builds.
         */
        boolean sendNow = false;
        String taskId;
        String type;

        /**
         * Each call makes a new event from the current values, so one Builder can build several
         * events that share the same extend map.
         */
        public StatisticEvent build() {
            return new StatisticEvent(this);
        }

        public Builder setSendNow() {
            this.sendNow = true;
            return this;
        }

        public Builder setTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setActionId(String actionId) {
            this.actionId = actionId;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        public Builder setPicId(String picId) {
            this.picId = picId;
            return this;
        }

        public Builder setPosition(String position) {
            this.position = position;
            return this;
        }

        public Builder setAdSource(String adSource) {
            this.adSource = adSource;
            return this;
        }

        /**
         * Stores both coordinates together, so passing null for one of them clears a value set
         * earlier.
         */
        public Builder setClickRelativeCoordinate(String left, String top) {
            this.left = left;
            this.top = top;
            return this;
        }

        public Builder setPresentLink(String presentLink) {
            this.presentLink = presentLink;
            return this;
        }

        public Builder setLastLink(String lastLink) {
            this.lastLink = lastLink;
            return this;
        }

        public Builder setHtmlVersion(String htmlVersion) {
            this.htmlVersion = htmlVersion;
            return this;
        }

        public Builder setRequestType(String requestType) {
            this.requestType = requestType;
            return this;
        }

        public Builder setColumn1(String column) {
            this.column1 = column;
            return this;
        }

        public Builder setColumn2(String column2) {
            this.column2 = column2;
            return this;
        }

        public Builder setColumn3(String column3) {
            this.column3 = column3;
            return this;
        }

        public Builder setColumn4(String column4) {
            this.column4 = column4;
            return this;
        }

        public Builder setColumn5(String column5) {
            this.column5 = column5;
            return this;
        }

        /**
         * Creates the map on first use; a repeated key replaces the earlier value, and HashMap
         * also takes null keys and values.
         */
        public Builder putExtend(String key, String value) {
            if (this.extend == null) {
                this.extend = new HashMap<>();
            }
            this.extend.put(key, value);
            return this;
        }

        /**
         * A null argument leaves extend as it was, still null if nothing was added; otherwise the
         * entries are copied in, overwriting values for keys already present.
         */
        public Builder putAllExtend(Map<String, String> extend) {
            if (extend != null) {
                if (this.extend == null) {
                    this.extend = new HashMap<>();
                }
                this.extend.putAll(extend);
            }
            return this;
        }
    }

    public String getActionId() {
        return this.actionId;
    }

    /**
     * Private, so events come only from Builder.build; fields are copied one by one.
     */
    private StatisticEvent(@NonNull Builder builder) {
        this.actionId = builder.actionId;
        this.type = builder.type;
        this.pageName = builder.pageName;
        this.position = builder.position;
        this.adSource = builder.adSource;
        this.taskId = builder.taskId;
        this.left = builder.left;
        this.top = builder.top;
        this.picId = builder.picId;
        this.requestType = builder.requestType;
        this.presentLink = builder.presentLink;
        this.lastLink = builder.lastLink;
        this.htmlVersion = builder.htmlVersion;
        this.column1 = builder.column1;
        this.column2 = builder.column2;
        this.column3 = builder.column3;
        this.column4 = builder.column4;
        this.column5 = builder.column5;
        this.extend = builder.extend;
        this.sendNow = builder.sendNow;
    }
}

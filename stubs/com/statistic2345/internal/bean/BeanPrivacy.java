/*
 * Stand-in for the maker's analytics SDK (not to be had here): the privacy settings handed to WlbConfigure.
 */
package com.statistic2345.internal.bean;

public final class BeanPrivacy {
    private final boolean userFromUpdateShow;
    private final boolean forceShow;

    private BeanPrivacy(Builder builder) {
        userFromUpdateShow = builder.userFromUpdateShow;
        forceShow = builder.forceShow;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "BeanPrivacy{userFromUpdateShow=" + userFromUpdateShow + ", forceShow=" + forceShow + "}";
    }

    public static final class Builder {
        private boolean userFromUpdateShow;
        private boolean forceShow;

        public Builder setUserFromUpdateShow(boolean show) {
            userFromUpdateShow = show;
            return this;
        }

        public Builder setForceShow(boolean show) {
            forceShow = show;
            return this;
        }

        public BeanPrivacy build() {
            return new BeanPrivacy(this);
        }
    }
}

package com.zendevan.library1.model;

/** The login ways the login screen can offer; the type name is the one the login flow reports. */
public enum UcLoginType {
    /**
     * getTypeName differs from name(): WX reports "weixin", not "WX".
     */
    PHONE("phone"),
    WX("weixin"),
    QQ("qq");

    private final String typeName;

    UcLoginType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}

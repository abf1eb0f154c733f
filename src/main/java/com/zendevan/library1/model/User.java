/*
 * A read-only view of the signed-in user. The fields have no setters, so the shown code never
 * writes them; unset strings read as null and passid reads as 0.
 */
package com.zendevan.library1.model;

/** The signed-in user as the server describes it (/sso/userInfoForSdk). */
public class User {
    private String uid;
    private int passid;
    private String username;
    private String name;
    private String nickname;
    private String phone;
    private String avatar;

    public String getUid() {
        return uid;
    }

    public int getPassid() {
        return passid;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public String getAvatar() {
        return avatar;
    }
}

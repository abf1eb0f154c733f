package com.zendevan.library1.model;

/** The token that the old-phone check hands to the change-phone step. */
public class BindPhoneTicketModel {
    /**
     * Gson leaves it null when the server's answer lacks the field.
     */
    public String token;
}

package com.zendevan.library1.model;

/** The single sign-on answer: token and ticket states, the new ticket and the login cookie (i). */
public class TicketModelV4 {
    /**
     * Every field stays null when the answer omits it.
     */
    public String tokenStatus;
    public String ticketStatus;
    public String ticket;
    public String i;
}

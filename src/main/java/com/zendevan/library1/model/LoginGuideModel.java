package com.zendevan.library1.model;

import java.io.Serializable;

/** How an account is cancelled: the bound phone and the logoff type and way sent with it. */
public class LoginGuideModel implements Serializable {
    /**
     * Serializable so the model can be passed as an Intent extra.
     */
    public String phone;
    public String logoffType;
    public String logoffWay;
}

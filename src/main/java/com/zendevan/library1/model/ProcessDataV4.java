package com.zendevan.library1.model;

import java.io.Serializable;

/**
 * A step the server asks for after login: isPop "1" opens it, step names it ("phonebind",
 * "pwdset"), skip "1" lets the user skip it, subType is sent back with the step's requests.
 */
public class ProcessDataV4 implements Serializable {
    /**
     * Flags are the string "1", not booleans; "1".equals(isPop) also copes with null.
     */
    public String isPop;
    public String step;
    public String skip;
    public String subType;
}

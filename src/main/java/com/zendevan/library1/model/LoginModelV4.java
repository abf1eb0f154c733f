package com.zendevan.library1.model;

import java.io.Serializable;

/** The answer of every login request: the session codes and the steps the server still asks for. */
public class LoginModelV4 implements Serializable {
    public String syncCode;
    public String fp;
    /**
     * Gson leaves it null when the answer holds no processData, so check it before reading isPop.
     */
    public ProcessDataV4 processData;
}

/*
 * Stand-in for okgo's Progress (okgo 3.0.4 is not served here): the state of one download task,
 * with only the fields the upgrade SDK uses.
 */
package com.lzy.okgo.model;

import java.io.Serializable;

public class Progress implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The task's key (the upgrade SDK uses the URL). */
    public String tag;
    /** Where the task writes its file. */
    public String filePath;
    /** 0..1 */
    public float fraction;
}

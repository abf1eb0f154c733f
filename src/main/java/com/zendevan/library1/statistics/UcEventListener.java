package com.zendevan.library1.statistics;

/** A listener the app may register with the user center for its events. */
public interface UcEventListener {
}

/*
 * Pair of durations for the metrics purge: delayDuration sets the initial delay and the gap
 * between purge runs, and retainDuration sets how old a row must be before it is deleted.
 */
package com.mileren.newwebui.db;

import java.time.Duration;

public class RetentionPolicy {
    private final Duration delayDuration;
    private final Duration retainDuration;

    public RetentionPolicy(Duration delayDuration, Duration retainDuration) {
        this.delayDuration = delayDuration;
        this.retainDuration = retainDuration;
    }

    public Duration getDelayDuration() {
        return delayDuration;
    }

    public Duration getRetainDuration() {
        return retainDuration;
    }
}

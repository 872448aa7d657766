/*
 * Empty event type with no fields or data; delivery itself is the signal.
 */
package com.obsavo.speedtest.model;

public class ReloadHistoryEvent {
    public ReloadHistoryEvent() {
    }
}

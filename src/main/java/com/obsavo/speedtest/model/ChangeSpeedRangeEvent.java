/*
 * Empty marker posted on EventBus by SpeedFormatter.setRange after a range is saved.
 */
package com.obsavo.speedtest.model;

public class ChangeSpeedRangeEvent {
    public ChangeSpeedRangeEvent() {
    }
}

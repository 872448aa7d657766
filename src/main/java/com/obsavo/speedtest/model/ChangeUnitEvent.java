/*
 * Empty marker posted on EventBus by SpeedFormatter.setUnit after a unit is saved.
 */
package com.obsavo.speedtest.model;

public class ChangeUnitEvent {
    public ChangeUnitEvent() {
    }
}

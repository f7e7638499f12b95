// Stand-in for the host platform's health state of a sensor.
package com.garnolor.dqc.server.health;

public enum HealthState {
    OK
}

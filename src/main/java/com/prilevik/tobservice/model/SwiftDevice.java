/*
 * Pairs a serial number with a pose; JsonUtil writes serialNumber first, then the pose as a nested
 * object.
 */
package com.prilevik.tobservice.model;

public class SwiftDevice {
    public String serialNumber;
    public Pose pose;
}

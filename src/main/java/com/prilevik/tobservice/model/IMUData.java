/*
 * Holds one inertial sample: a long timestamp, three acceleration axes and three angular-velocity
 * axes, written out by JsonUtil.
 */
package com.prilevik.tobservice.model;

public class IMUData {
    public long timeStamp;
    public double accelerationX;
    public double accelerationY;
    public double accelerationZ;
    public double angularVelocityX;
    public double angularVelocityY;
    public double angularVelocityZ;
}

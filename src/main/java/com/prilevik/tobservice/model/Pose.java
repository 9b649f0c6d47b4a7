/*
 * Holds a position and a rotation as doubles, all 0 until set; JsonUtil writes them in the
 * declared order x, y, z, rw, rx, ry, rz.
 */
package com.prilevik.tobservice.model;

public class Pose {
    public double x;
    public double y;
    public double z;
    public double rw;
    public double rx;
    public double ry;
    public double rz;
}

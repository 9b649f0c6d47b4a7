/*
 * Holds one hand's tracking state as public fields with no logic, which JsonUtil converts to and
 * from JSON. Numbers start at 0, booleans at false, and arrays and poses at null until they are
 * set. JsonUtilTest shows that arrays, nested poses and long timestamps survive a round trip.
 */
package com.prilevik.tobservice.model;

public class HandStateAlg {
    public static class HandJointsLocation {
        /**
         * Spelled as it stands; renaming the field would change the name under which its value is
         * written.
         */
        public int locationFloags;
        public Pose pose;
        public float radius;
    }

    public int status;
    public HandJointsLocation rootPose;
    public HandJointsLocation[] bonePose;
    public int pinches;
    public float[] pinchStrength;
    public float clickStrength;
    public Pose pointerPose;
    public float handScale;
    public int handConfidence;
    public int[] fingerConfidence;
    /**
     * The three timestamps are longs; the round trip keeps 1620000000123 exactly.
     */
    public long requestedTimeStamp;
    public long sampleTimeStamp;
    public long outputTimeStamp;
    public int poseType;
    public int handType;
    public Pose rootPoseVel;
    public Pose[] bonePoseVel;
    public Pose rootPoseAcc;
    public Pose[] bonePoseAcc;
    public int clickType;
    public boolean[] pinchActionReadyOpenxr;
    public boolean aimActionReadyOpenxr;
    public boolean gripActionReadyOpenxr;
    public float[] pinchActionValueOpenxr;
    public float aimActionValueOpenxr;
    public float gripActionValueOpenxr;
    public Pose[] pinchPoseOpenxr;
    public Pose aimPoseOpenxr;
    public Pose pokePoseOpenxr;
    public Pose gripPoseOpenxr;
    public Pose gripSurfacePoseOpenxr;
}

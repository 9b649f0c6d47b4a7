/*
 * Checks JsonUtil's conversions: the exact JSON layout of a pose, lists written as arrays, hand
 * state with its arrays and long timestamps surviving a round trip, and null for null, empty or
 * malformed input. This is plain JUnit with no Android runtime.
 */
package com.jallatix.tobservice.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilevik.tobservice.model.HandStateAlg;
import com.prilevik.tobservice.model.IMUData;
import com.prilevik.tobservice.model.Pose;
import com.prilevik.tobservice.model.SwiftDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class JsonUtilTest {
    /**
     * A pose with only x and rw set; every other field is 0.
     */
    private static Pose pose(double x) {
        Pose pose = new Pose();
        pose.x = x;
        pose.rw = 1.0;
        return pose;
    }

    @Test
    public void handStateSelfCheckRoundTrips() {
        // The self-check prints its results, so standard output is captured and restored in
        // finally even if the check throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            JsonUtil.testHandStateAlgJsonConversion();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("pinchPoseOpenxr[0].x: 1.0"));
    }

    @Test
    public void handStateKeepsValuesAndArrays() {
        HandStateAlg hand = new HandStateAlg();
        hand.pinchPoseOpenxr = new Pose[] {pose(4.5)};
        hand.pinchStrength = new float[] {0.25f, 1f};
        hand.fingerConfidence = new int[] {1, 0};
        hand.pinchActionReadyOpenxr = new boolean[] {true, false};
        // Outside the int range, to check that the timestamp comes back as the same long.
        hand.outputTimeStamp = 1620000000123L;
        HandStateAlg parsed = JsonUtil.jsonToHandStateAlg(JsonUtil.handStateAlgToJson(hand));
        assertEquals(4.5, parsed.pinchPoseOpenxr[0].x, 0);
        assertArrayEquals(hand.pinchStrength, parsed.pinchStrength, 0);
        assertArrayEquals(hand.fingerConfidence, parsed.fingerConfidence);
        assertArrayEquals(hand.pinchActionReadyOpenxr, parsed.pinchActionReadyOpenxr);
        assertEquals(1620000000123L, parsed.outputTimeStamp);
        // Truncated JSON gives null rather than throwing.
        assertNull(JsonUtil.jsonToHandStateAlg("{\"status\":"));
    }

    @Test
    public void recordsToJson() {
        // Fields appear in declared order, and whole doubles are written with ".0".
        assertEquals("{\"x\":2.0,\"y\":0.0,\"z\":0.0,\"rw\":1.0,\"rx\":0.0,\"ry\":0.0,\"rz\":0.0}", JsonUtil.poseToJson(pose(2)));
        // The pattern checks only that the two poses keep their order.
        assertTrue(JsonUtil.posesToJson(List.of(pose(1), pose(2))).matches("\\[\\{\"x\":1\\.0,.*\\},\\{\"x\":2\\.0,.*\\}\\]"));
        SwiftDevice device = new SwiftDevice();
        device.serialNumber = "SW-1";
        device.pose = pose(3);
        assertTrue(JsonUtil.swiftDeviceToJson(List.of(device)).startsWith("[{\"serialNumber\":\"SW-1\",\"pose\":{\"x\":3.0"));
        IMUData imu = new IMUData();
        imu.timeStamp = 7;
        imu.accelerationZ = 9.8;
        assertTrue(JsonUtil.IMUToJson(imu).contains("\"accelerationZ\":9.8"));
        // The long timestamp is written with no decimal point, unlike the double fields.
        assertTrue(JsonUtil.IMUsToJson(List.of(imu, imu)).startsWith("[{\"timeStamp\":7,"));
    }

    @Test
    public void nullAndEmptyGiveNull() {
        assertNull(JsonUtil.poseToJson(null));
        // An empty list gives null, not "[]".
        assertNull(JsonUtil.posesToJson(Collections.emptyList()));
        assertNull(JsonUtil.swiftDeviceToJson(null));
        assertNull(JsonUtil.handStateAlgToJson(null));
        assertNull(JsonUtil.jsonToHandStateAlg(""));
        assertNull(JsonUtil.IMUToJson(null));
        assertNull(JsonUtil.IMUsToJson(Collections.emptyList()));
    }
}

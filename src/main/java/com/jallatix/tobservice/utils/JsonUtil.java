/*
 * Converts tracking model objects (poses, device lists, hand state, IMU data) to JSON with one
 * shared Gson instance, and parses hand state back from JSON. A null input, or an empty list,
 * yields null rather than "[]", so callers must handle null. Only the two hand-state methods catch
 * Gson exceptions, log them as severe and return null; the other methods let exceptions propagate.
 * testHandStateAlgJsonConversion builds a sample hand state, round-trips it through both
 * hand-state methods and prints the results.
 */
package com.jallatix.tobservice.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prilevik.tobservice.model.HandStateAlg;
import com.prilevik.tobservice.model.IMUData;
import com.prilevik.tobservice.model.Pose;
import com.prilevik.tobservice.model.SwiftDevice;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonUtil {
    /**
     * Default Gson settings: null fields are left out of the output and no pretty printing is
     * applied; one Gson instance can be shared across threads.
     */
    private static final Gson GSON = new GsonBuilder()
            .create();

    /**
     * 将Pose对象转换为JSON字符串
     * @param pose Pose对象
     * @return JSON字符串
     */
    public static String poseToJson(Pose pose) {
        if(pose == null){
            return null;
        }
        return GSON.toJson(pose);
    }


    /**
     * 将Pose对象数组转换为JSON字符串
     * @param poses Pose对象数组
     * @return JSON字符串
     */
    public static String posesToJson(List<Pose> poses) {
        // An empty list also returns null, not "[]"; swiftDeviceToJson and IMUsToJson follow the
        // same rule.
        if (poses == null || poses.isEmpty()) {
            return null;
        }
        return GSON.toJson(poses);
    }

    /**
     * 将SwiftDevice对象数组转换为JSON字符串
     * @param swiftDeviceList SwiftDevice对象列表
     * @return JSON字符串
     */
    public static String swiftDeviceToJson(List<SwiftDevice> swiftDeviceList) {
        if (swiftDeviceList == null || swiftDeviceList.isEmpty()) {
            return null;
        }
        return GSON.toJson(swiftDeviceList);
    }
    
    /**
     * 将HandStateAlg对象转换为JSON字符串
     * @param handState HandStateAlg对象
     * @return JSON字符串
     */
    public static String handStateAlgToJson(HandStateAlg handState) {
        if (handState == null) {
            return null;
        }
        try {
            // Serialization errors are logged and turned into null, so a null result can mean
            // either null input or a failure.
            return GSON.toJson(handState);
        } catch (Exception e) {
            Logger.getLogger(JsonUtil.class.getName()).log(Level.SEVERE, "Failed to convert HandStateAlg to JSON", e);
            return null;
        }
    }
    
    /**
     * 将JSON字符串转换为HandStateAlg对象
     * @param json JSON字符串
     * @return HandStateAlg对象
     */
    public static HandStateAlg jsonToHandStateAlg(String json) {
        // Null or empty input returns null without calling Gson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Malformed JSON throws inside Gson and is caught below, so the caller sees null.
            return GSON.fromJson(json, HandStateAlg.class);
        } catch (Exception e) {
            Logger.getLogger(JsonUtil.class.getName()).log(Level.SEVERE, "Failed to parse JSON to HandStateAlg", e);
            return null;
        }
    }
    
    /**
     * 测试HandStateAlg JSON转换功能
     */
    public static void testHandStateAlgJsonConversion() {
        // 创建一个测试用的HandStateAlg对象
        HandStateAlg handState = new HandStateAlg();
        
        // 设置测试数据
        handState.status = 1;
        
        // 创建HandJointsLocation对象
        HandStateAlg.HandJointsLocation rootPose = new HandStateAlg.HandJointsLocation();
        rootPose.locationFloags = 0x0000000F; // 所有位置和方向标志位都设置为true
        Pose rootPoseData = new Pose();
        rootPoseData.x = 1.0;
        rootPoseData.y = 2.0;
        rootPoseData.z = 3.0;
        rootPoseData.rw = 1.0;
        rootPoseData.rx = 1.0;
        rootPoseData.ry = 1.0;
        rootPoseData.rz = 1.0;
        rootPose.pose = rootPoseData;
        rootPose.radius = 0.015f;
        handState.rootPose = rootPose;
        
        // 设置骨骼姿态数据
        handState.bonePose = new HandStateAlg.HandJointsLocation[1]; // 测试用，只创建1个骨骼
        // The same object fills rootPose and bonePose[0]; Gson writes it out twice as separate
        // copies, so after parsing they are two distinct objects.
        handState.bonePose[0] = rootPose; // 复用rootPose数据
        
        // 设置其他数据
        handState.pinches = 0;
        handState.pinchStrength = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        handState.clickStrength = 0.0f;
        // rootPoseData is reused for many pose fields, and each use is written into the JSON as
        // its own copy.
        handState.pointerPose = rootPoseData;
        handState.handScale = 1.0f;
        handState.handConfidence = 1;
        handState.fingerConfidence = new int[]{1, 1, 1, 1, 1};
        handState.requestedTimeStamp = 1620000000000L; // 示例时间戳
        handState.sampleTimeStamp = 1620000000000L;
        handState.outputTimeStamp = 1620000000000L;
        handState.poseType = 0;
        handState.handType = -1;
        
        // 设置速度和加速度数据
        handState.rootPoseVel = rootPoseData;
        handState.bonePoseVel = new Pose[1];
        handState.bonePoseVel[0] = rootPoseData;
        handState.rootPoseAcc = rootPoseData;
        handState.bonePoseAcc = new Pose[1];
        handState.bonePoseAcc[0] = rootPoseData;
        
        // 设置其他字段
        handState.clickType = -1;
        handState.pinchActionReadyOpenxr = new boolean[]{false, false, false, false};
        handState.aimActionReadyOpenxr = false;
        handState.gripActionReadyOpenxr = false;
        handState.pinchActionValueOpenxr = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        handState.aimActionValueOpenxr = 0.0f;
        handState.gripActionValueOpenxr = 0.0f;
        handState.pinchPoseOpenxr = new Pose[1];
        // pinchPose gets its own values, with zero rotation, unlike the shared rootPoseData.
        Pose pinchPose = new Pose();
        pinchPose.x = 1.0;
        pinchPose.y = 2.0;
        pinchPose.z = 3.0;
        pinchPose.rw = 1.0;
        pinchPose.rx = 0.0;
        pinchPose.ry = 0.0;
        pinchPose.rz = 0.0;
        handState.pinchPoseOpenxr[0] = pinchPose;
        handState.aimPoseOpenxr = rootPoseData;
        handState.pokePoseOpenxr = rootPoseData;
        handState.gripPoseOpenxr = rootPoseData;
        handState.gripSurfacePoseOpenxr = rootPoseData;

        // 将HandStateAlg对象转换为JSON字符串
        String json = handStateAlgToJson(handState);
        System.out.println("pbsSetHandTrackingHookData HandStateAlg 转换为 JSON: " + json);
        
        // 测试JSON转换回对象
        HandStateAlg parsedHandState = jsonToHandStateAlg(json);
        if (parsedHandState != null) {
            // Relies on pinchPoseOpenxr surviving the round trip; with this data the printed x is
            // 1.0.
            System.out.println("pbsSetHandTrackingHookData JSON 转换回 HandStateAlg 成功，pinchPoseOpenxr[0].x: " + parsedHandState.pinchPoseOpenxr[0].x);
        } else {
            System.out.println("pbsSetHandTrackingHookData JSON 转换回 HandStateAlg 失败");
        }
    }

    public static String IMUToJson(IMUData imu) {
        if (imu == null) {
            return null;
        }
        return GSON.toJson(imu);
    }

    /**
     * Same null and empty-list rule as posesToJson, with no exception handling.
     */
    public static String IMUsToJson(List<IMUData> IMUs) {
        if (IMUs == null || IMUs.isEmpty()) {
            return null;
        }
        return GSON.toJson(IMUs);
    }
}

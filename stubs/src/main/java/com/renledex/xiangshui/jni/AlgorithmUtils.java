package com.renledex.xiangshui.jni;

/**
 * Stand-in for the native signal filter library that the SDK's raw data stream calls; the real
 * one is native code that cannot be had here. A plain filter whose state carries from call to call.
 */
public class AlgorithmUtils {

    private static boolean started;
    private static float baseline;
    private static float breath;

    public static void filterInit() {
        started = false;
    }

    public static void filterEnd() {
        started = false;
    }

    /**
     * Five floats per sample: 0 the sample less its slowly moving baseline, 1 the breathing wave
     * (a low-pass of 0), 4 what is left for the heartbeat (0 less 1); 2 and 3 stay 0.
     */
    public static float[] filterParse(int[] data, byte flag) {
        float[] result = new float[5 * data.length];
        for (int i = 0; i < data.length; i++) {
            if (!started) {
                baseline = data[i];
                breath = 0;
                started = true;
            }
            baseline += (data[i] - baseline) * 0.005f;
            float signal = data[i] - baseline;
            breath += (signal - breath) * 0.05f;
            result[5 * i] = signal;
            result[5 * i + 1] = breath;
            result[5 * i + 4] = signal - breath;
        }
        return result;
    }
}

package com.velvovia.vpn.diagnose;

import java.util.ArrayList;
import java.util.List;

public class SpeedAverager {

    public static float averageWithoutOutliers(List<Float> list) {
        // An empty list divides 0 by 0 and returns NaN. A zero mean also turns every deviation
        // into NaN, so nothing is kept and the result is NaN.
        float sum = 0;

        for (Float v : list) {
            sum += v;
        }

        float baseline = sum / list.size();
        List<Float> kept = new ArrayList<>();
        for (Float v : list) {
            float deviation = Math.abs(v - baseline) / baseline;
            // Keeps samples within 50% of the mean. With samples 100, 110 and 400 the mean is
            // 203.3, so 400 and 100 (51% below) are dropped and the result is 110. If nothing is
            // kept, the result is NaN.
            if (deviation < 0.5) {
                kept.add(v);
            }
        }

        float keptSum = 0;

        for (Float v : kept) {
            keptSum += v;
        }

        return keptSum/kept.size();
    }

}

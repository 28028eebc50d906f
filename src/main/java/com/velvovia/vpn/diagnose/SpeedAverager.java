package com.velvovia.vpn.diagnose;

import java.util.ArrayList;
import java.util.List;

public class SpeedAverager {

    public static float averageWithoutOutliers(List<Float> list) {
        // An empty list divides 0 by 0 and returns NaN. A zero mean also turns every deviation
        // into NaN, so nothing is kept and the result is NaN.
        float count = 0;

        for (Float v : list) {
            count += v;
        }

        float baseline = count / list.size();
        List<Float> letList = new ArrayList<>();
        for (Float v : list) {
            float p = Math.abs(v - baseline) / baseline;
            // Keeps samples within 50% of the mean. With samples 100, 110 and 400 the mean is
            // 203.3, so 400 and 100 (51% below) are dropped and the result is 110. If nothing is
            // kept, the result is NaN.
            if (p < 0.5) {
                letList.add(v);
            }
        }

        float letCount = 0;

        for (Float v : letList) {
            letCount += v;
        }

        return letCount/letList.size();
    }

}

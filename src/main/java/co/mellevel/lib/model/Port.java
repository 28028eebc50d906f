/*
 * Serializable, publicly mutable endpoint record ordered by a derived delay score. updateDelay
 * turns a success percentage and average speed into delay, and compareTo sorts lower delays first,
 * with unmeasured (-1) ports last.
 */
package co.mellevel.lib.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public abstract class Port implements Serializable, Comparable {
    public String       host;
    public String       proto;
    public int          port;
    public String       key;
    public boolean      isConnect;
    public int          success;
    public long         avgSpeed;
    public long         delay = -1;

    @Override
    public int compareTo(@NonNull Object o) {
        // Casts without checking, so comparing with a non-Port throws ClassCastException.
        return compareDelay((Port) o);
    }

    public void updateDelay(int success, long avgSpeed) {
        this.success = success;
        this.avgSpeed = avgSpeed;
        if (success > 0 && avgSpeed > 0) {
            // Example: success 50, avgSpeed 100, non-tcp gives factor 1.5, delay 100*1.5*1.5 =
            // 225; success 100 gives factor 1.0, delay equal to avgSpeed.
            double factor = 1.0 + (100 - success) / 100.0;
            if ("tcp".equalsIgnoreCase(proto)) factor += 0.1;
            this.delay = (long) (avgSpeed * factor * factor);
        } else {
            // A zero or negative input marks the port unmeasured, which compareDelay sorts last.
            this.delay = -1;
        }
    }

    public int compareDelay(@NonNull Port other) {
        int ret = 1;
        if (this.delay == other.delay) {
            ret = 0;
        } else if (this.delay < 0) {
            ret= 1;
        } else if (other.delay < 0) {
            ret = -1;
        } else if (this.delay <= other.delay){
            ret = -1;
        }
        return ret;
    }

    @Override
    public String toString() {
        return "Port [host=" + host + ", proto=" + proto + ", port=" + port + ", key=" + key + ", isConnect=" + isConnect + ", success=" + success + ", avgSpeed=" + avgSpeed + ", delay=" + delay + "]";
    }
}

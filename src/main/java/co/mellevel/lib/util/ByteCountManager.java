package co.mellevel.lib.util;

import android.content.Context;
import android.content.Intent;

/**
 * Takes the tunnel's running byte totals, tells its listener the totals and what changed since
 * the last count, and broadcasts them on the traffic action (extras "sent" and "recv").
 */
public class ByteCountManager {

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static ByteCountListener listener;
    private static long lastIn;
    private static long lastOut;

    public static synchronized void setListener(ByteCountListener byteCountListener) {
        listener = byteCountListener;
    }

    /** A new tunnel counts from zero. */
    public static synchronized void reset() {
        lastIn = 0;
        lastOut = 0;
    }

    public static synchronized void update(Context context, long in, long out) {
        // The totals run from the tunnel's start, so after reset the first diff is the whole
        // total. Totals that drop without a reset give negative diffs.
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        if (listener != null) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
        Intent intent = new Intent(ActionNames.getTrafficAction());
        // "sent" carries out and "recv" carries in, the reverse of the listener's argument order.
        intent.putExtra("sent", out);
        intent.putExtra("recv", in);
        context.sendBroadcast(intent);
    }
}

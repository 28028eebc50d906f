/*
 * Tests Port delay scoring and ordering. updateDelay combines a measured delay with a second
 * input, and any zero or negative input marks the port unusable with -1. Sorting puts measured
 * ports by ascending delay and unmeasured ones last.
 */
package co.mellevel.lib.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PortTest {

    @Test
    public void updateDelaySquaresTheLossFactorAndAddsTcpPenalty() {
        Port udp = new HostPort("10.0.0.1", "udp", 1194);
        Port tcp = new HostPort("10.0.0.1", "TCP", 443);
        // The asserted values fit delay times a squared factor: 100 × 1.2² = 144 for udp and 100 ×
        // 1.3² = 169 for tcp. "TCP" in capitals still gets the tcp penalty.
        udp.updateDelay(80, 100);
        tcp.updateDelay(80, 100);
        assertEquals(144, udp.delay);
        assertEquals(169, tcp.delay);
    }

    @Test
    public void zeroOrNegativeInputMarksThePortUnusable() {
        Port port = new HostPort("10.0.0.1", "udp", 1194);
        // With 100 the factor is 1, so the delay of 50 is kept as it is.
        port.updateDelay(100, 50);
        assertEquals(50, port.delay);
        port.updateDelay(0, 50);
        assertEquals(-1, port.delay);
        port.updateDelay(100, -5);
        assertEquals(-1, port.delay);
    }

    @Test
    public void compareDelaySortsMeasuredFirstAndUnmeasuredLast() {
        Port unmeasured = new KeyedPort("a", 0, "h", "udp", 1);
        Port slow = new KeyedPort("b", 1, "h", "udp", 2);
        Port fast = new KeyedPort("c", 2, "h", "udp", 3);
        slow.delay = 300;
        fast.delay = 20;
        List<Port> ports = new ArrayList<>(Arrays.asList(unmeasured, slow, fast));
        // The natural order compares delays, so fast (20) precedes slow (300), and the port never
        // measured sorts after both.
        Collections.sort(ports);
        assertEquals(Arrays.asList(fast, slow, unmeasured), ports);
        assertEquals(0, slow.compareDelay(slow));
    }
}

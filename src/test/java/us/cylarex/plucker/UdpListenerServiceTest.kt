/*
 * Checks parseReport directly, without a service. Trailing NUL bytes and a stray letter after the
 * MAC are ignored, a report without a MAC gives a null mac, and text without an IP gives null.
 */
package us.cylarex.plucker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import us.cylarex.plucker.model.MinerEvent

class UdpListenerServiceTest {
    @Test
    fun reportsWithTrailingBytesOrNoMacAreReadAndThoseWithoutIpIgnored() {
        assertEquals(MinerEvent("10.10.1.20", "ab:cd:ef:ab:cd:ef", 14235),
            UdpListenerService.parseReport("10.10.1.20,ab:cd:ef:ab:cd:ef\u0000\u0000", 14235))
        assertEquals(MinerEvent("192.168.100.10", "ab:cd:ef:ab:cd:ef", 8888),
            UdpListenerService.parseReport("IP:192.168.100.10MAC:ab:cd:ef:ab:cd:efX", 8888))
        assertEquals(MinerEvent("10.10.1.21", null, 14235), UdpListenerService.parseReport("10.10.1.21", 14235))
        assertNull(UdpListenerService.parseReport("hello", 8888))
    }
}

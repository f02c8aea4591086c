/*
 * Checks how MCAddress parses addresses. In a list split on ; or , it drops the protocols, any
 * part after the port and repeated addresses. A single address given convert(true) keeps its
 * protocol. Bad addresses are refused with UnknownHostException.
 */
package kd.bos.mc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

/** The address rules that the database, MQ and Redis settings rest on. */
class MCAddressTest {

    @Test
    void addressListsDropProtocolsExtraPartsAndRepeats() throws Exception {
        assertEquals("127.0.0.1:8080,[::1]:9000,127.0.0.1:3306", MCAddress.toString(MCAddress.convert(
            "http://127.0.0.1:8080;[::1]:9000,127.0.0.1:3306:extra,127.0.0.1:8080")));
        assertEquals("https://127.0.0.1:443", new MCAddress("https://127.0.0.1:443").convert(true));
    }

    @Test
    void addressesWithoutAValidPortAreRefused() {
        // An address with no port is refused as an invalid address. Port 70000 is refused as an
        // invalid port.
        assertEquals("Invalid address: 127.0.0.1",
            assertThrows(UnknownHostException.class, () -> new MCAddress("127.0.0.1")).getMessage());
        assertEquals("Invalid port: 70000",
            assertThrows(UnknownHostException.class, () -> new MCAddress("127.0.0.1:70000")).getMessage());
    }
}

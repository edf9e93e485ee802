/*
 * Checks SSDP discovery end to end against CameraStandIn, then the header rules of
 * SsdpMessage.parse. The search test registers both callbacks through CordovaHost, starts a search
 * and reads what is posted to each callback id in turn.
 */
package com.cynofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class SsdpTest {
    /** searchUpnpService, with cynofen.ssdp.address at 127.0.0.1 (surefire's argLine), where the camera stand-in answers. */
    @Test
    public void searchFindsTheCameraThenTimesOut() throws Exception {
        // Port 0 takes any free TCP port, while the SSDP answers still come from UDP port 1900 on
        // the configured address.
        CameraStandIn camera = new CameraStandIn(0);
        try {
            CordovaHost host = new CordovaHost();
            String found = host.exec("setUpnpServiceFoundCallback", "[]");
            String errors = host.exec("setErrorCallback", "[]");
            host.expect(host.exec("searchUpnpService", "['urn:schemas-upnp-org:device:Camera:1']"), PluginResult.Status.OK);
            PluginResult result = host.next(found);
            // keepCallback stays true, so the found callback can carry further services.
            assertEquals(true, result.getKeepCallback());
            JSONObject service = new JSONObject(result.getMessage());
            assertEquals("urn:schemas-upnp-org:device:Camera:1", service.getString("st"));
            assertEquals("uuid:" + camera.guid + "::urn:schemas-upnp-org:device:Camera:1", service.getString("usn"));
            assertEquals("http://127.0.0.1:" + camera.getPort() + "/", service.getString("location"));
            // With only one answer, the search ends at the socket receive timeout, which arrives
            // on the error callback.
            assertEquals("Receive timed out", host.expect(errors, PluginResult.Status.OK));
        } finally {
            camera.close();
        }
    }

    @Test
    public void messagesAreParsedByTheirRules() {
        SsdpMessage message = new SsdpMessage();
        // Names match in any case and are stored upper-cased, a lone CR also ends a line, values
        // are trimmed, and the blank line ends the headers, so EXT after it is never read.
        message.parse("HTTP/1.1 200 OK\r\nSt: a\rLocation: http://h:1/\r\nusn:  b  \r\n\r\nEXT: after");
        assertEquals("a", message.getHeader("ST"));
        assertEquals("http://h:1/", message.getHeader("LOCATION"));
        assertEquals("b", message.getHeader("USN"));
        assertNull(message.getHeader("usn"));
        assertNull(message.getHeader("EXT"));
        // A second parse clears the first one's headers, and in this input ST: y is not taken
        // either.
        message.parse("HTTP/1.1 200 OK\n: x\nST: y");
        assertNull(message.getHeader("ST"));
    }
}

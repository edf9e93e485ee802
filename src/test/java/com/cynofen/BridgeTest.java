/*
 * Checks that the plugin's bridge answers a ping with a pong that has nothing after its type id,
 * then stops the bridge.
 */
package com.cynofen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void pingIsAnsweredWithPong() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaHost.Bridge bridge = host.bridge();
        bridge.send(CynofenPlugin.BRIDGE_PING);
        assertEquals(0, bridge.receive(CynofenPlugin.BRIDGE_PONG).remaining());
        host.close();
    }
}

package com.zenritec.rave.ife.utils;

import com.zenritec.rave.ife.models.Server;
import com.zenritec.rave.ife.models.StompMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StompParserTest {

    @Test
    public void sockJsArrayIsUnwrappedAndTheBodyReadAsServerState() {
        StompMessage message = StompParser.parse("a[\"MESSAGE\\ndestination:/topic/pa\\ncontent-type:application/json\\n"
                + "message-id:7\\n\\n{\\\"status\\\":\\\"ON\\\",\\\"pa_interrupt\\\":true,\\\"pa_zones\\\":[\\\"A\\\"],\\\"x\\\":1}\\u0000\"]");

        assertEquals("MESSAGE", message.command);
        assertEquals("/topic/pa", message.destination);
        assertEquals(Server.Status.ON, message.body.status);
        assertEquals(Boolean.TRUE, message.body.pa_interrupt);
        assertNull(message.body.decompression);
        assertArrayEquals(new String[] {"A"}, message.body.pa_zones);
    }

    @Test
    public void aBareFrameIsReadToo() {
        StompMessage message = StompParser.parse("MESSAGE\ndestination:/topic/flightinfo\n\n{\"timeToDestination\":60}\u0000");

        assertEquals("/topic/flightinfo", message.destination);
        assertEquals(60, message.body.timeToDestination);
    }

    @Test
    public void framesWithoutBodyOrUnreadableTextGiveAMessageWithoutBody() {
        StompMessage connected = StompParser.parse("a[\"CONNECTED\\nversion:1.2\\n\\n\\u0000\"]");
        assertEquals("CONNECTED", connected.command);
        assertNull(connected.body);

        StompMessage broken = StompParser.parse("a[\"MESSAGE\\ndestination:/t\\n\\n{broken\\u0000\"]");
        assertNotNull(broken);
        assertNull(broken.body);
        assertNull(StompParser.parse("a[oops").command);
    }
}

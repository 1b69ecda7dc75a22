package com.zenritec.rave.ife.request;

import com.zenritec.rave.ife.config.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckRequestTest {

    private static boolean serverIsNewer(String serverVersion) throws Exception {
        ServerUrls.serverPath = "127.0.0.1:1/api";
        return ApiRequestTest.reply(new VersionCheckRequest(null, null), 200, serverVersion).isSuccess();
    }

    @Test
    public void onlyANewerServerVersionReportsAnUpdate() throws Exception {
        assertEquals(true, serverIsNewer("2.0.81.2\n"));
        assertFalse(serverIsNewer("2.0.81.1"));
        assertFalse(serverIsNewer(""));
    }
}

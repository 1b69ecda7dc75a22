/*
 * Checks how ServerUrls builds its URLs, either from built-in defaults or from a rave.config XML
 * file in external storage. ServerUrls keeps the parsed config in the static cachedConfig field.
 * For that reason forgetConfig clears the field by reflection and deletes the file both before and
 * after every test. writeConfig wraps the given elements in a RaveWirelessConfig root, and it must
 * run before the first ServerUrls call reads the file.
 */
package com.zenritec.rave.ife.config;

import android.os.Environment;

import com.zenritec.rave.ife.utils.UrlHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServerUrlsTest {

    private final File configFile = new File(Environment.getExternalStorageDirectory(), "rave.config");

    /** ServerUrls reads rave.config once and keeps it; each test starts unread. */
    @Before
    @After
    public void forgetConfig() throws Exception {
        Field cached = ServerUrls.class.getDeclaredField("cachedConfig");
        cached.setAccessible(true);
        // A static field is set with a null target. Without this reset, a config read by one test
        // would carry over into the next.
        cached.set(null, null);
        configFile.delete();
    }

    private void writeConfig(String elements) throws IOException {
        // The directory is created first, because FileOutputStream fails when the parent directory
        // is missing.
        configFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(configFile)) {
            out.write(("<?xml version=\"1.0\"?><RaveWirelessConfig>" + elements + "</RaveWirelessConfig>").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void withoutAConfigFileTheBuiltInServerIsUsedOverTls() {
        assertEquals("https://mediaserver.example/api/versions", ServerUrls.getVersionsUrl(ServerUrls.getServerUrl()));
        assertEquals("https://pairing.example:11015", ServerUrls.getDevicePairUrl());
    }

    @Test
    public void theConfigFileOverridesServerPairingAndFallback() throws IOException {
        writeConfig("<ServerUrl>127.0.0.1:8080/api</ServerUrl><ShouldUseTLS>false</ShouldUseTLS>"
                + "<PairingDomain>pairing.primary.example:11015</PairingDomain><ServerFallbackUrl>10.0.0.2/api</ServerFallbackUrl>"
                + "<OverrideBrandingUrlWith>http://b/theme.zip</OverrideBrandingUrlWith><LogToFile>true</LogToFile>");

        // With ShouldUseTLS false the server URLs use http, while the pairing URL stays https, as
        // the next line checks.
        assertEquals("http://127.0.0.1:8080/api/versions", ServerUrls.getVersionsUrl(ServerUrls.getServerUrl()));
        assertEquals("https://pairing.primary.example:11015", ServerUrls.getDevicePairUrl());
        // The fallback URL comes back exactly as written, with no scheme added.
        assertEquals("10.0.0.2/api", ServerUrls.getServerFallbackUrl());
        assertEquals("http://b/theme.zip", ServerUrls.getExternalBrandingUrl());
        assertEquals(true, ServerUrls.isLogToFile());
    }

    @Test
    public void aConfigFileWithoutTlsSettingMeansPlainHttp() throws IOException {
        writeConfig("<ServerUrl>10.1.1.1/api</ServerUrl>");
        ServerUrls.serverPath = "10.1.1.1/api";

        assertEquals("http://10.1.1.1/versions", ServerUrls.getVersionsUrl("10.1.1.1"));
        assertEquals("http://10.1.1.1/api/configuration?language=eng", ServerUrls.getConfigurationUrl("eng"));
        assertEquals("http://10.1.1.1/apps/version.txt", ServerUrls.getVersionCheckUrl());
        // The websocket URL follows the same no-TLS rule with ws, placing both arguments as path
        // segments before websocket.
        assertEquals("ws://10.1.1.1/api/broadcast/7/abc/websocket", ServerUrls.getWebSocketUrl("7", "abc"));
    }

    @Test
    public void aServerLinkWithItsSchemeTwiceKeepsOne() {
        // Only the doubled scheme prefix is removed; the rest of the link is kept unchanged.
        assertEquals("http://10.1.1.1/api/images/a501.png", UrlHelper.normalizeUrl("http://http://10.1.1.1/api/images/a501.png"));
    }

    @Test
    public void anExternalVersionFileUrlReplacesTheServersOwn() throws IOException {
        writeConfig("<VersionCheckFileUrl>http://updates.example/app/</VersionCheckFileUrl>");

        // The configured URL already ends in a slash, and version.txt is appended without a second
        // one.
        assertEquals("http://updates.example/app/version.txt", ServerUrls.getVersionCheckUrl());
    }
}

/*
 * Builds server URLs from one Config that is created on first use from built-in defaults. A
 * "rave.config" XML file at the external storage root can override it. getConfig caches the
 * result, and nothing here clears the cache, so later changes to the file have no effect while the
 * process runs. The TLS flag picks http or https and ws or wss. Most builders add the public
 * serverPath as given, so it must be assigned first, or String.format writes "null" into the URL.
 */
package com.zenritec.rave.ife.config;

import android.os.Environment;
import android.text.TextUtils;

import com.axinom.axdroid.library.xml.XmlUtils;
import com.zenritec.rave.ife.models.Config;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ServerUrls {

    public static String apiVersion = "1.0";
    /**
     * Host plus path without a scheme, such as "host/api". It is never set in this class.
     */
    public static String serverPath;
    private static Config cachedConfig;

    public static boolean newsLightTheme = false;

    public static String regularFontName = "Roboto-Regular.ttf";
    public static String mediumFontName = "Roboto-Medium.ttf";
    public static String lightFontName = "Roboto-Light.ttf";

    public static String getConfigurationUrl(String langCode) {
        return String.format("%s%s/configuration?language=%s", getProtocolPrefix(), serverPath, langCode);
    }

    public static String getWebSocketUrl(String guid, String flightId){
        // The socket scheme follows the same TLS flag as the HTTP URLs.
        String prefix = getConfig().shouldUseTLS ? "wss://" : "ws://";
        return String.format("%s%s/broadcast/%s/%s/websocket", prefix, serverPath, guid, flightId);
    }

    public static String getServerUrl() {
        return getConfig().serverUrl;

    }

    public static String getServerFallbackUrl() {
        return getConfig().serverFallbackUrl;
    }

    /**
     * Uses the given host in place of serverPath.
     */
    public static String getHostConfigurationUrl(String host) {
        return String.format("%s%s/configuration", getProtocolPrefix(), host);
    }

    public static String getBaseUrl() {
        return String.format("%s%s", getProtocolPrefix(), serverPath);
    }

    public static String getVersionsUrl(String host) {
        return String.format("%s%s/versions", getProtocolPrefix(), host);
    }

    public static String getLanguageChangeUrl() {
        return String.format("%s%s/languagechange", getProtocolPrefix(), serverPath);
    }

    public static String getWebClientUrl() {        
        String path = serverPath.endsWith("/api") ? serverPath.substring(0, serverPath.length() - 4) : serverPath;
        return String.format("%s%s/webclient/", getProtocolPrefix(), path);
    }

    public static String getVersionCheckUrl() {
    	String updateUrl;
    	
    	// An external check URL is used as given, with "version.txt" appended and no slash added,
    	// so it must end with "/". Otherwise the URL is the server path without "/api" plus
    	// "/apps/version.txt".
    	if(!TextUtils.isEmpty(getConfig().externalVersionCheckUrl)){
    		updateUrl = String.format("%s%s", getConfig().externalVersionCheckUrl,"version.txt");
    	
    	} else {
	        String path = serverPath.endsWith("/api") ? serverPath.substring(0, serverPath.length() - 4) : serverPath;
	        updateUrl =  String.format("%s%s/apps/version.txt", getProtocolPrefix(), path);
    	}
    	
        return updateUrl;
    }

    public static String getDevicePairUrl() {
        return getConfig().devicePairUrl;
    }

    public static String getExternalBrandingUrl() {
        return getConfig().externalBrandingUrl;
    }

    private static String getProtocolPrefix() {
        return getConfig().shouldUseTLS ? "https://" : "http://";
    }

    public static boolean isLogToFile() {
        return getConfig().logToFile;
    }
    /**
     * Synchronized so concurrent first calls build the config only once. Parse errors are printed,
     * and fields read before the failure keep their overrides. The cache is returned and kept
     * either way.
     */
    private static synchronized Config getConfig() {
        if (cachedConfig != null) {
            return cachedConfig;
        }
        cachedConfig = new Config();
        cachedConfig.serverUrl = "mediaserver.example/api";
        cachedConfig.serverFallbackUrl = "";
        cachedConfig.devicePairUrl = String.format("https://%s", "pairing.example:11015");
        cachedConfig.logToFile = false;
        // TLS is on by default when no config file exists.
        cachedConfig.shouldUseTLS = Boolean.parseBoolean("true");

        File devConfig = new File(Environment.getExternalStorageDirectory(), File.separatorChar + "rave.config");
        if (!devConfig.exists())
            return cachedConfig;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // reject DOCTYPE declarations so the file cannot pull in external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // the parser does not support this feature
        }

        try {
            DocumentBuilder db;
            db = dbf.newDocumentBuilder();
            Document doc = db.parse(devConfig);
            doc.getDocumentElement().normalize();

            // Each optional element replaces its default only when present and non-empty.
            String path = XmlUtils.evaluateXPath(doc, "/RaveWirelessConfig/ServerUrl");
            if (!TextUtils.isEmpty(path)) {
                cachedConfig.serverUrl = path;
            }

            String externalBrandingUrl = XmlUtils.evaluateXPath(doc, "/RaveWirelessConfig/OverrideBrandingUrlWith");
            if (!TextUtils.isEmpty(externalBrandingUrl)) {
                cachedConfig.externalBrandingUrl = externalBrandingUrl;
            }
            
            String pathVersionCheck = XmlUtils.evaluateXPath(doc, "/RaveWirelessConfig/VersionCheckFileUrl");
            if (!TextUtils.isEmpty(pathVersionCheck)) {
                cachedConfig.externalVersionCheckUrl = pathVersionCheck;
            }

            String pairUrl = XmlUtils.evaluateXPath(doc, "/RaveWirelessConfig/PairingDomain");
            if (!TextUtils.isEmpty(pairUrl)) {
                // The pairing URL always gets the https scheme, whatever ShouldUseTLS says.
                cachedConfig.devicePairUrl = String.format("https://%s", pairUrl);
            }

            String fallbackServerUrl = XmlUtils.evaluateXPath(doc, "/RaveWirelessConfig/ServerFallbackUrl");
            if (!TextUtils.isEmpty(fallbackServerUrl)) {
                cachedConfig.serverFallbackUrl = fallbackServerUrl;
            }

            String shouldUseTlsStr = XmlUtils.evaluateXPath(doc, "/RaveWirelessConfig/ShouldUseTLS");
            // Unlike the others, this value is applied even when missing: once the file exists, an
            // absent or empty ShouldUseTLS turns TLS off. Example: a file holding only ServerUrl
            // switches every URL to http and ws.
            cachedConfig.shouldUseTLS = TextUtils.isEmpty(shouldUseTlsStr) ? Boolean.FALSE : Boolean.parseBoolean(shouldUseTlsStr);

            String logfileEnable = XmlUtils.evaluateXPath(doc, "/RaveWirelessConfig/LogToFile");
            // A missing LogToFile keeps the default of false.
            if (!TextUtils.isEmpty(logfileEnable)) {
                cachedConfig.logToFile = Boolean.parseBoolean(logfileEnable);
            }
        } catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException e) {
            e.printStackTrace();
        }

        return cachedConfig;
    }
}

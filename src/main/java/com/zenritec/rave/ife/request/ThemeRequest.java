package com.zenritec.rave.ife.request;

import com.a.a.j;
import com.a.a.n;
import com.a.a.p;
import com.a.a.u;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.utils.ThemeHelper;

import timber.log.Timber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the branding zip, unpacks it into the theme directory in place of the old theme and
 * parses its manifest and home pager. Delivers TRUE once the manifest is loaded.
 */
public class ThemeRequest extends n<Boolean> {

    private final p.b<Boolean> listener;

    public ThemeRequest(String url, p.b<Boolean> listener, p.a_2 error) {
        super(0, url, error);
        this.listener = listener;
        a(false);
    }

    @Override
    protected p<Boolean> a(j networkResponse) {
        File themeDir = new File(AppCore.getInstance().getThemeDirectory());
        com.axinom.axdroid.library.io.FileUtils.deleteDirectory(themeDir);

        try {
            unzip(networkResponse.b, themeDir);
        } catch (IOException e) {
            Timber.d(e, "Theme could not be unpacked");
            return p.a(new u("Theme could not be unpacked: " + e.getMessage()));
        }

        if (!ThemeHelper.loadManifest()) {
            return p.a(new u("Theme manifest could not be parsed"));
        }
        ThemeHelper.loadHomePager();
        return p.a(Boolean.TRUE, com.a.a.a.e.a(networkResponse));
    }

    private static void unzip(byte[] zip, File targetDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected void b(Boolean response) {
        if (listener != null) {
            listener.a(response);
        }
    }
}

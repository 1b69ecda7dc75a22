package com.zenritec.rave.ife.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.s7.ife.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loadTheme() throws IOException {
        File dir = new File(AppCore.getInstance().getThemeDirectory());
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "manifest.json"))) {
            out.write(("{\"mappings\": {\"colorActionBarBackground\": \"#80112233\", \"strPressBackAgain\": \"Nochmal\"},"
                    + " \"views\": {\"custom\": {\"iconNormal\": \"images/c.png\"},"
                    + "            \"default\": {\"detailPageBg\": \"#000001\"}},"
                    + " \"homePageButtonModel\": {\"url\": \"http://h/portal.html\", \"labelDefault\": \"\"}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(ThemeHelper.loadManifest());
    }

    @Test
    public void mappedColoursWinOverTheLocalResource() {
        assertEquals(0x80112233, ThemeHelper.getColor(context, StringKey.COLOR_ACTION_BAR_BACKGROUND));
        assertEquals(0x80112233, ((ColorDrawable) ThemeHelper.getDrawable(context, StringKey.COLOR_ACTION_BAR_BACKGROUND)).getColor());
        assertEquals(ContextCompat.getColor(context, StringKey.COLOR_MENU_ITEM_NORMAL.getResId()),
                ThemeHelper.getColor(context, StringKey.COLOR_MENU_ITEM_NORMAL));
    }

    @Test
    public void stringsComeFromTheMappingElseFromResources() {
        assertEquals("Nochmal", ThemeHelper.getString(context, StringKey.STR_PRESS_BACK_AGAIN));
        assertEquals(context.getString(StringKey.STR_TERMS_AGREE.getResId()), ThemeHelper.getString(context, StringKey.STR_TERMS_AGREE));
    }

    @Test
    public void unreadableColourStringsFallBackToTheResource() {
        int fallback = ContextCompat.getColor(context, R.color.rw_text_view_main);
        assertEquals(fallback, ThemeHelper.parseColor(context, "red1", R.color.rw_text_view_main));
        assertEquals(fallback, ThemeHelper.parseColor(context, null, R.color.rw_text_view_main));
        assertEquals(Color.RED, ThemeHelper.parseColor(context, "#FF0000", R.color.rw_text_view_main));
    }

    @Test
    public void manifestViewsAreMergedWithDefaultFirst() {
        BrandingView custom = AppCore.getInstance().getBrandingView("custom");
        assertEquals("images/c.png", custom.iconNormal);
        assertEquals("#000001", custom.detailPageBg);
        assertEquals("#000001", AppCore.getInstance().getBrandingView("default").detailPageBg);
        assertEquals("http://h/portal.html", AppCore.getInstance().homePageButton.url);
    }
}

/*
 * Loads the theme files (manifest.json, home.json and splash/splash.json) from the AppCore theme
 * directory into static fields with Jackson, then answers color, string and drawable lookups. Each
 * lookup uses the manifest's string mappings when a key is present and otherwise falls back to the
 * app resource id carried by the StringKey. loadManifest must run before lookups can return themed
 * values; until then hasMapping is false and every lookup uses resources. A successful manifest
 * load also pushes button themes and view models into AppCore. The home pager supplies the page
 * images and timer, and the splash data supplies the splash duration.
 */
package com.zenritec.rave.ife.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.axinom.axdroid.library.io.FileUtils;
import com.axinom.axdroid.library.views.ViewUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.HomePager;
import com.zenritec.rave.ife.models.Page;
import com.zenritec.rave.ife.models.SplashImages;
import com.zenritec.rave.ife.models.ThemeManifest;
import com.zenritec.rave.ife.models.ViewModel;
import com.zenritec.rave.ife.views.DropDownAdapter;
import com.zenritec.s7.ife.R;
import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeHelper {
	
    /**
     * Set to true at the start of loadManifest, before the file is even checked, so it records
     * that a load was attempted, not that parsing succeeded.
     */
    private static boolean manifestLoaded;

    /**
     * Same meaning as manifestLoaded, for loadSplash.
     */
    private static boolean splashLoaded;

    /**
     * Null until loadManifest parses a file; reset does not clear it, so mappings keep answering
     * after reset until the next successful parse replaces them.
     */
    private static ThemeManifest themeManifest = null;

    /**
     * Set by loadSplash and cleared by reset; getSplashDuration reads it.
     */
    private static SplashImages splashImages = null;

    /**
     * Set by loadHomePager and never cleared here; getPages and getTimer read it.
     */
    private static HomePager homePager = null;

    /**
     * Returns 5 when no splash data is loaded, otherwise whatever duration splash.json held, taken
     * as is.
     */
    public static int getSplashDuration() {
    	int splashDuration = 5;
    	if(splashImages != null)
    	{
    		splashDuration = splashImages.duration;
    	}
        return splashDuration;
	}

    public static SplashImages getSplashImages() {
        return splashImages;
    }

    /**
     * Loads theme manifest synchronously
     */
	@SuppressWarnings("deprecation")
    public static boolean loadManifest() {
        boolean result = false;
        // Flagged before the existence check so isManifestLoaded is true even when the file is
        // missing or fails to parse.
        manifestLoaded = true;
        String manifestFilePath = AppCore.getInstance().getThemeDirectory() + "manifest.json";
        File manifest = new File(manifestFilePath);
        // With no manifest, cached theme files are removed. If home.json exists, only the images/
        // folder under the theme directory is deleted; otherwise the theme directory path itself
        // is deleted.
        if (!manifest.exists()) {
        	Timber.w("Manifest doesn't exists and cannot be parsed");
        	String homeFilePath = AppCore.getInstance().getThemeDirectory() + "home.json";
        	File homeFile = new File(homeFilePath);
            File manifestDirectoryPath = new File(AppCore.getInstance().getThemeDirectory() 
            		+ (homeFile.exists() ? "images/" : ""));
        	if(manifestDirectoryPath.exists()) {
        		Timber.i("Directory: " + manifestDirectoryPath.getAbsolutePath() 
        	              + "  already exists and will be deleted");
        		FileUtils.deleteDirectory(manifestDirectoryPath);
        		Timber.i("Directory deleted");
        		
        	}
        	result = false;
        }
        else
        {
			try {
	        	long start = System.nanoTime();
				String response = FileUtils.readFileToString(manifest);
				// The org.json parse only produces pretty-printed log output; invalid JSON is
				// ignored here and left for Jackson to reject below.
				try {
				    final JSONObject json = new JSONObject(response);
				    Timber.i("Manifest json: \n" + json.toString(2));
				} catch (JSONException e1) {
				}
				
				// Lenient mapping: unknown properties are ignored, comments are allowed, and an
				// empty string for an object field becomes null. Untyped arrays become Lists, and
				// a one-element array is accepted where a single value is expected.
				ObjectMapper mapper = new ObjectMapper();
				mapper.disable(
			            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    			mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    			mapper.configure(DeserializationFeature.
    					ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
    			mapper.configure(DeserializationFeature.
    					USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
    			mapper.configure(DeserializationFeature.
    					UNWRAP_SINGLE_VALUE_ARRAYS, true);
	            // If readValue throws, this assignment never happens, so themeManifest keeps
	            // whatever a previous load left in it.
	            themeManifest = mapper.readValue(response, ThemeManifest.class);

	            if (themeManifest == null) {
                    Timber.w("Error during parsing manifest. Final theme = null");
	            	result = false;
	            } else {
	                // These calls and registerViews read the freshly assigned themeManifest, so
	                // they must stay after the null check.
	                AppCore.getInstance().applyHomePageButtonTheme(themeManifest.homePageButtonModel);
	                AppCore.getInstance().applyBackToPortalButtonTheme(themeManifest.backToPortalButtonModel);
                    registerViews();
		            long elapsedTime = System.nanoTime() - start;
			        Timber.i("Theme manifest parsed in " + TimeUnit.MILLISECONDS.
			        		convert(elapsedTime, TimeUnit.NANOSECONDS) + " milliseconds");
                    result = true;
                }

			} catch (UnsupportedEncodingException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;

			} catch (JsonParseException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;

			} catch (JsonMappingException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;

			} catch (IOException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;
			}

        }

        return result;
    }

	/**
	 * Mirrors loadManifest for home.json, but it sets no loaded flag and does not touch AppCore on
	 * success.
	 */
	public static boolean loadHomePager() {
        boolean result = false;        
        String homeFilePath = AppCore.getInstance().getThemeDirectory() + "home.json";
        File homeFile = new File(homeFilePath);
        if (!homeFile.exists()) {
        	Timber.w("Manifest doesn't exists and cannot be parsed");
            // With no home.json, the pages/ folder under the theme directory is deleted if it
            // exists.
            File manifestDirectoryPath = new File(AppCore.getInstance().getThemeDirectory() +"pages/");
        	if(manifestDirectoryPath.exists()) {
        		Timber.i("Directory: " + manifestDirectoryPath.getAbsolutePath() 
        	              + "  already exists and will be deleted");
        		FileUtils.deleteDirectory(manifestDirectoryPath);
        		Timber.i("Directory deleted");
        	}
            result = false;
        }
        else
        {
			try {
	        	long start = System.nanoTime();
				String response = FileUtils.readFileToString(homeFile);
				try {
				    final JSONObject json = new JSONObject(response);
				    Timber.i("Manifest json: \n" + json.toString(2));
				} catch (JSONException e1) {
				}
				
				ObjectMapper mapper = new ObjectMapper();
				mapper.disable(
			            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    			mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    			mapper.configure(DeserializationFeature.
    					ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
    			mapper.configure(DeserializationFeature.
    					USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
    			mapper.configure(DeserializationFeature.
    					UNWRAP_SINGLE_VALUE_ARRAYS, true);
	            // As in loadManifest, a thrown exception leaves the previous homePager in place.
	            homePager = mapper.readValue(response, HomePager.class);

	            if (homePager == null) {
	                Timber.w("Error during parsing manifest. Final theme = null");
	            	result = false;
	            } else {
	                long elapsedTime = System.nanoTime() - start;
			        Timber.i("Home manifest parsed in " + TimeUnit.MILLISECONDS.
			        		convert(elapsedTime, TimeUnit.NANOSECONDS) + " milliseconds");
	                result = true;
	            }

			} catch (UnsupportedEncodingException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;

			} catch (JsonParseException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;

			} catch (JsonMappingException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;

			} catch (IOException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;
			}

        }

        return result;
	}

	public static boolean loadSplash() {
        boolean result = false;
        // Set before the existence check; it means an attempt was made.
        splashLoaded = true;
        String splashFilePath = AppCore.getInstance().getThemeDirectory() + "splash/splash.json";
        File splashFile = new File(splashFilePath);
        // A missing splash file only logs, and nothing is deleted.
        if (!splashFile.exists()) {
        	Timber.w("Splash doesn't exists and cannot be parsed");
            result = false;
        }
        else
        {
			try {
	        	long start = System.nanoTime();
				String response = FileUtils.readFileToString(splashFile);
				try {
				    final JSONObject json = new JSONObject(response);
				    Timber.i("Splash json: \n" + json.toString(2));
				} catch (JSONException e1) {
				}
				
				ObjectMapper mapper = new ObjectMapper();
				mapper.disable(
			            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    			mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    			mapper.configure(DeserializationFeature.
    					ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
    			mapper.configure(DeserializationFeature.
    					USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
    			mapper.configure(DeserializationFeature.
    					UNWRAP_SINGLE_VALUE_ARRAYS, true);
                splashImages = mapper.readValue(response, SplashImages.class);

	            if (splashImages == null) {
	                Timber.w("Error during parsing manifest. Final theme = null");
	            	result = false;
	            } else {
	                Timber.i("mSplashImages.duration: " + splashImages.duration);
	                Timber.i("mSplashImages.image: " + splashImages.image);
	                // Logs every entry of the translated image map, one key/value pair per line.
	                for(Map.Entry<String, String> entry : splashImages.translatedImages.entrySet()) {
	                    Timber.i(entry.getKey() + "/" + entry.getValue());
	                }
	                
	                long elapsedTime = System.nanoTime() - start;
			        Timber.i("Splash manifest parsed in " + TimeUnit.MILLISECONDS.
			        		convert(elapsedTime, TimeUnit.NANOSECONDS) + " milliseconds");
	                result = true;
	            }

			} catch (UnsupportedEncodingException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;

			} catch (JsonParseException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;

			} catch (JsonMappingException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;

			} catch (IOException e) {

				Timber.i(e, "Error in parsing response: " + e.toString());
				result = false;
			}

        }

        return result;
    }

    public static boolean isManifestLoaded() {
        return manifestLoaded;
    }

    public static boolean isSplashLoaded() {
        return splashLoaded;
    }

    /**
     * Clears the splash data and both flags so the next isManifestLoaded or isSplashLoaded check
     * reports false. themeManifest and homePager are left as they are.
     */
    public static void reset() {
        splashLoaded = false;
        splashImages = null;
        manifestLoaded = false;
    }

    /**
     * Null-safe check on the manifest, its mappings and the key's string form. Callers test this
     * before calling getMapping.
     */
    public static boolean hasMapping(final StringKey key) {
        return themeManifest != null
                && themeManifest.mappings != null
                && themeManifest.mappings.containsKey(key.getKey());
    }

    /**
     * Requires hasMapping(key) to be true; otherwise themeManifest or mappings may be null.
     */
    private static String getMapping(final StringKey key) {
        return themeManifest.mappings.get(key.getKey());
    }

    /**
     * A mapped value goes through Color.parseColor, so "#FF0000" gives opaque red (0xFFFF0000). A
     * value that Color.parseColor cannot parse throws and is not caught here. Without a mapping,
     * the key's resource id is read as a color resource.
     */
    public static int getColor(Context context, StringKey key) {

        if (hasMapping(key)) {
            final String colorString = getMapping(key);
            return Color.parseColor(
                    colorString);
        }

        return ContextCompat.getColor(context, key.getResId());
    }
    
    /**
     * defColor is a color resource id, not a color value. Any failure, including a null string,
     * resolves that resource instead.
     */
    public static int parseColor(Context context, String colorString,
                                 int defColor) {
        int color;
        try
        {
        	color = Color.parseColor(colorString);
        }
        catch (Exception ex)
        {
            color = ContextCompat.getColor(context, defColor);
        }
        return color;
    }

    /**
     * An empty or null string resolves the resource defColor. An unparseable string, or a failing
     * resource lookup, is swallowed and leaves the initial Color.WHITE.
     */
    public static int parseColorOrDefault(Context context, String colorString,
                                          int defColor) {
        int color = Color.WHITE;
        try {
            if (TextUtils.isEmpty(colorString)) {
                color = ContextCompat.getColor(context, defColor);
            } else {
                color = Color.parseColor(colorString);
            }
        } catch (Exception e) {
        }

        return color;
    }

    /**
     * ColorStateList returns the color of the first state row that matches. The themed color,
     * despite its variable name, covers active, activated and selected. Pressed and enabled get
     * defaultColor. Because selected comes before pressed, a pressed and selected view shows the
     * themed color.
     */
    public static ColorStateList createColorStateList(Context context,
                                                      int defaultColor, StringKey selectedKey) {

        final int pressedColor = getColor(context, selectedKey);

        final int[][] states = new int[][] { new int[] { android.R.attr.state_active }, // active
                new int[] { android.R.attr.state_activated }, // activated
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_enabled } // enabled
        };
        final int[] colors = new int[] { pressedColor, pressedColor, pressedColor, defaultColor, defaultColor };
        return new ColorStateList(states, colors);
    }

	/**
	 * Returns the mapped text when the manifest has the key; otherwise the key's string resource.
	 */
	public static String getString(Context context, StringKey key) {

        if (hasMapping(key)) {
            return getMapping(key);
        }

        return context.getResources().getString(key.getResId());
    }

    /**
     * -1 means no fallback resource, so an empty drawableString yields an empty ColorDrawable.
     */
    public static Drawable createDrawable(Context context, String drawableString) {
        return createDrawable(context, drawableString, -1);
    }

    /**
     * Rules, in order. An empty string uses resId, or an empty ColorDrawable when resId is -1. A
     * string starting with "#" becomes a solid color. Anything else is a path relative to the
     * theme directory, for example "img/bg.png" resolves to themeDir + "img/bg.png". A missing
     * file returns null with no resource fallback.
     */
    public static Drawable createDrawable(Context context,
            String drawableString, int resId) {
        final Resources resources = context.getResources();
        Drawable drawable = null;

        if (TextUtils.isEmpty(drawableString)) {

            if (resId == -1) {
                drawable = new ColorDrawable();
            } else {

                // If resId is not a drawable resource, it is retried as a color resource, so
                // callers may pass either kind of id.
                try {
                    drawable = ResourcesCompat.getDrawable(resources, resId, null);
                } catch (Resources.NotFoundException e) {
                    int color = ContextCompat.getColor(context, resId);

                    drawable = new ColorDrawable(color);
                }

            }

        } else if (drawableString.startsWith("#")) {

            drawable = new ColorDrawable(Color.parseColor(drawableString));

        } else {
            File backgroundImage = new File(AppCore.getInstance()
                    .getThemeDirectory() + drawableString);
            if (backgroundImage.exists()) {
                Bitmap imgBackground = BitmapFactory
                        .decodeFile(backgroundImage.getAbsolutePath());
                drawable = new BitmapDrawable(resources, imgBackground);
            }
        }

        return drawable;
    }

    /**
     * Same rules as createDrawable, driven by the manifest mapping for key. When a mapping exists
     * but names a missing file, null is returned rather than the resource default.
     */
    public static Drawable getDrawable(Context context, StringKey key) {
        final Resources resources = context.getResources();
        Drawable drawable = null;

        if (hasMapping(key)) {
            final String value = getMapping(key);
            if (value.startsWith("#")) {
                drawable = new ColorDrawable(Color.parseColor(value));
            } else {
                File img = new File(AppCore.getInstance()
                        .getThemeDirectory() + value);
                if (img.exists()) {
                    Bitmap imgBitmap = BitmapFactory.decodeFile(img
                            .getAbsolutePath());
                    drawable = new BitmapDrawable(resources, imgBitmap);
                }
            }
        } else {
            // A resource id of -1 marks a key with no local resource; it gets an empty
            // ColorDrawable.
            if (key.getResId() == -1) {
                drawable = new ColorDrawable();

            } else {
                try {
                    drawable = ResourcesCompat.getDrawable(resources, key.getResId(), null);
                } catch (Resources.NotFoundException e) {
                    int color = ContextCompat.getColor(context, key.getResId());
                    drawable = new ColorDrawable(color);
                }
            }
        }

        return drawable;
    }

    /**
     * Sets the view background from getDrawable, so a missing themed image file clears the
     * background.
     */
    public static void applyStyle(View view, StringKey key) {
        final Context context = view.getContext();
        ViewUtils.setBackground(view, getDrawable(context, key));
    }

    /**
     * Sets the image content, not the background, from the same lookup.
     */
    public static void setImageBackground(ImageView view, StringKey key) {
        final Context context = view.getContext();
        view.setImageDrawable(getDrawable(context, key));
    }

	/**
	 * Resolves both keys through getDrawable and hands them to buildStateDrawable for the state
	 * ordering.
	 */
	public static StateListDrawable createStateDrawable(Context context,
                                                        StringKey normalKey, StringKey selectedKey) {
        final Drawable normalDrawable = getDrawable(context, normalKey);
        final Drawable selectedDrawable = getDrawable(context, selectedKey);

        return buildStateDrawable(normalDrawable, selectedDrawable);

    }

    /**
     * Themed icon strings come from the branding view, with its local resource ids as fallbacks
     * through createDrawable.
     */
    public static StateListDrawable createIconDrawable(
            Context context, BrandingView brandingView) {
        final Drawable normalDrawable = createDrawable(context,
                brandingView.iconNormal, brandingView.localIcon);
        final Drawable selectedDrawable = createDrawable(context,
                brandingView.iconSelected, brandingView.localIconActive);

        return buildStateDrawable(normalDrawable, selectedDrawable);
    }

    /**
     * StateListDrawable uses the first entry whose states all match, so this order matters.
     * Pressed+selected must come before plain selected, and the empty set must stay last because
     * it matches everything. normalDrawable is the normal look; selectedDrawable covers selected
     * and disabled.
     */
    private static StateListDrawable buildStateDrawable(Drawable normalDrawable,
            Drawable selectedDrawable) {
        final StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed,
                -android.R.attr.state_selected }, normalDrawable);
        states.addState(new int[] { android.R.attr.state_pressed,
                android.R.attr.state_selected }, selectedDrawable);
        states.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
        states.addState(new int[] { android.R.attr.state_focused }, normalDrawable);
        states.addState(new int[] { -android.R.attr.state_enabled }, selectedDrawable);
        states.addState(new int[] {}, normalDrawable);
        return states;
    }

	/**
	 * getPages never returns null, so this is safe before home.json is loaded and is then false.
	 */
	public static boolean hasPages() {
        return getPages().length > 0;
    }

    /**
     * Returns null when pageNo is past the end or the page entry is null. Otherwise it returns the
     * page's image for the current AppCore API language.
     */
    public static File getPageImage(int pageNo) {
    	File file = null;
    	if(pageNo >= getPages().length) {
            Timber.w("Position is bigger than home page count. Returning null.");
    	}
		else {
			Page page = getPages()[pageNo];
		    if(page != null) {
			    file = page.getImage(AppCore.getInstance().language.apiLanguage);
		    }
		}
    	return file;
    }

    /**
     * Returns 5000 when home.json is not loaded; otherwise the parsed timer, even if it is 0.
     */
    public static int getTimer() {
        if (homePager != null
                ) {
            return homePager.timer;
        }
        return 5000;
    }

    /**
     * Returns an empty array instead of null when the pager, its pages or the array's contents are
     * missing, so callers can index by length.
     */
    public static Page[] getPages() {
        if (homePager == null
                || homePager.pages == null || homePager.pages.length <= 0) {
            return new Page[] {};
        }
        return homePager.pages;
    }

	/**
	 * category.view is the tag used to find the branding view.
	 */
	public static void applyGuideTextColor(Context context, TextView label, Category category) {
		applyGuideTextColor(context, label, category.view);
	}
	
	/**
	 * Any failure, such as a missing branding view or a bad color string, is swallowed and leaves
	 * the label's color unchanged.
	 */
	public static void applyGuideTextColor(Context context, TextView label, String category) {
		try {
			final BrandingView brandingView = AppCore.getInstance().getBrandingView(category);
			applyTextColor(context, label, brandingView.guidePagePrimaryColor,
                    brandingView.localGuidePagePrimaryColor);
		} catch (Exception ex) {

		}
	}

	/**
	 * An empty colorString uses the color resource res; otherwise the string is parsed. Any
	 * exception is swallowed and the current text color is kept.
	 */
	public static void applyTextColor(Context context, TextView label, 
			String colorString,
	        int res) {
		try {
			if (TextUtils.isEmpty(colorString)) {
				label.setTextColor(ContextCompat.getColor(context, res));
			} else {
				label.setTextColor(Color.parseColor(colorString));
			}
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Same empty-string rule as applyTextColor, applied to the adapter. The branding view is
	 * looked up once for the test and again for the value, and failures are ignored.
	 */
	public static void fetchGuideColor(Context context,
            DropDownAdapter<String> adapter, Category category) {
		try {
			if (TextUtils.isEmpty(AppCore.getInstance().getBrandingView(category.view).guidePagePrimaryColor)) {
				adapter.setColor(ContextCompat.getColor(context, AppCore.getInstance().getBrandingView(category.view)
                        .localGuidePagePrimaryColor));
			} else {
				adapter.setColor(Color.parseColor(AppCore
                        .getInstance().getBrandingView(category.view).guidePagePrimaryColor));
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * The track uses a plain color resource and the progress uses the themed key.
	 */
	public static LayerDrawable createProgressDrawable(Context context, int grayResId, StringKey color) {
        return createProgressBarDrawable(context, ContextCompat.getColor(context, grayResId), getColor(context, color));
    }

    /**
     * Both colors come from theme keys, each with its own resource fallback.
     */
    public static LayerDrawable createProgressDrawableFromKeys(Context context, StringKey background, StringKey progress) {
        final int bgColor = getColor(context, background);
        final int progressColor = getColor(context, progress);
        return createProgressBarDrawable(context, bgColor, progressColor);
    }

    public static LayerDrawable createProgressBarDrawable(final Context context, int bgColor, int progressColor) {
        // mutate() makes this instance independent, so replacing its layers does not change other
        // drawables loaded from the same template.
        final LayerDrawable drawable = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.rw_progress_bar_template, null).mutate();

        final ColorDrawable background = new ColorDrawable(bgColor);
        // The secondary progress is drawn in the background color, so it does not show against the
        // track.
        final ColorDrawable secondaryColorDrawable = new ColorDrawable(bgColor);
        final ColorDrawable progressColorDrawable = new ColorDrawable(progressColor);

        // ClipDrawable shows a share of its width equal to its level out of 10000, from the start
        // edge. At level 2500, for example, the left quarter shows. The progress bar sets the
        // level.
        final ClipDrawable primaryClip = new ClipDrawable(progressColorDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        final ClipDrawable secondaryClip = new ClipDrawable(secondaryColorDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        // Replaces the template layers by their standard progress ids, so the template must define
        // these ids for the colors to take effect.
        drawable.setDrawableByLayerId(android.R.id.background, background);
        drawable.setDrawableByLayerId(android.R.id.progress, primaryClip);
        drawable.setDrawableByLayerId(android.R.id.secondaryProgress, secondaryClip);
        return drawable;
    }

	/**
	 * Failures are logged and leave the image unchanged.
	 */
	public static void setAudioOverlayBackground(ImageView view) {
        try {
            view.setImageDrawable(getDrawable(view.getContext(), StringKey.COLOR_AUDIO_OVERLAY_BG));
        } catch (Exception ex) {
            Timber.i(ex, "exception while setting up the audioOverlayPageBg: " + ex.getMessage());
        }
    }

    public static void setAudioMiniBackground(ImageView view) {
        try {
            view.setImageDrawable(getDrawable(view.getContext(), StringKey.COLOR_AUDIO_PLAYING_BAR_BG_COLOR));
        } catch (Exception ex) {
            Timber.i(ex, "exception while setting up the audioMiniPageBg: " + ex.getMessage());
        }
    }

	/**
	 * Uses the branding view's themed guide background, or its local resource when the themed
	 * string is empty. Errors are logged.
	 */
	public static void setGuidePageBackground(ImageView view, Category category) {
		try {
			BrandingView brandingView = AppCore.getInstance().getBrandingView(category.view);
			final Drawable drawable = createDrawable(view.getContext(), brandingView.guidePageBg,
                    brandingView.localGuidePageBg);
			view.setImageDrawable(drawable);
		} catch (Exception ex) {
			Timber.i(ex, "exception while setting up the guidePageBg: " + ex.getMessage());
		}
	}

	/**
	 * Requires the ImageView to already hold a drawable. mutate() keeps the tint from spreading to
	 * other views that share the drawable's state.
	 */
	public static void tintImage(ImageView image, int color) {
		final Drawable drawable = image.getDrawable().mutate();
		ViewUtils.tint(drawable, color);
		image.setImageDrawable(drawable);
	}

	/**
	 * Same logic as setGuidePageBackground, using the detail-page fields of the branding view
	 * found by viewTag.
	 */
	public static void setDetailPageBackground(ImageView view, String viewTag) {
		try {
			BrandingView brandingView = AppCore.getInstance().getBrandingView(viewTag);
			final Drawable drawable = createDrawable(view.getContext(), brandingView.detailPageBg,
                    brandingView.localDetailPageBg);
			view.setImageDrawable(drawable);
		} catch (Exception ex) {
			Timber.i(ex, "exception while setting up the detailPageBg: " + ex.getMessage());
		}
	}

	/**
	 * Applies the "#" color or theme-relative file rules to AppCore's home page button background
	 * and uses rw_link_button when the string is empty. A missing file sets a null background.
	 */
	public static void applyLinkButtonStyle(Button button) {
        try {
            Drawable drawable = null;
            Resources resources = button.getContext().getResources();
            String drawableString = AppCore.getInstance().homePageButton.background;
            if (!TextUtils.isEmpty(drawableString)) {

                if (drawableString.startsWith("#")) {
                    drawable = new ColorDrawable(Color.parseColor(drawableString));
                } else {
                    File image = new File(AppCore.getInstance().getThemeDirectory() + drawableString);
                    if (image.exists()) {
                        Bitmap imgBackground = BitmapFactory.decodeFile(image.getAbsolutePath());
                        drawable = new BitmapDrawable(resources, imgBackground);
                    }
                }

            } else {
                drawable = ResourcesCompat.getDrawable(resources, R.drawable.rw_link_button, null);
            }

            ViewUtils.setBackground(button, drawable);
        } catch (Exception ex) {
            Timber.i(ex, "exception while setting up the home page link button background: " + ex.getMessage());
        }
    }

    // Registers the "default" view first, then all other views
    private static void registerViews() {
        // Nothing to register without a views map; also protects the loop when the manifest had no
        // views.
        if (themeManifest == null || themeManifest.views == null || themeManifest.views.size() <= 0) {
            return;
        }
        if (themeManifest.views.containsKey("default")) {
            ViewModel defaultView = themeManifest.views.get("default");
            AppCore.getInstance().updateOrCreateBrandingViewFromExternalViewModel("default", defaultView);
        }
        // "default" was handled above. The rest follow the map's own iteration order.
        for (Map.Entry<String, ViewModel> pair : themeManifest.views.entrySet()) {
            if ("default".equals(pair.getKey())) {
                continue;
            }
            AppCore.getInstance().updateOrCreateBrandingViewFromExternalViewModel(pair.getKey(), pair.getValue());
        }
    }

}

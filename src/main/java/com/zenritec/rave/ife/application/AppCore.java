/*
 * Holds the app-wide state that is reached through the static instance: the Volley request queues,
 * the server configuration, the current language, branding views by name, media and playback
 * state, and feature flags. setUp must run once before anything else is used. It plants logging,
 * reads the online state and device type, builds the pairing queue when pairing is enabled, builds
 * the main queue, reads feature flags, clears configuration through refreshConfiguration and then
 * registers branding views. Some request errors trigger a new configuration request that refills
 * the opaque user id. Theme models merge field by field and keep old values wherever a new one is
 * empty.
 */
package com.zenritec.rave.ife.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.language.LanguageRepository;
import com.zenritec.rave.ife.logging.LogTree;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.rave.ife.managers.PairingManager;
import com.zenritec.rave.ife.request.BrandedConfigurationRequest;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.BackToPortalButtonModel;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.models.HomePageButtonModel;
import com.zenritec.rave.ife.models.Language;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.VideoPlaybackState;
import com.zenritec.rave.ife.models.ViewModel;
import com.zenritec.rave.ife.utils.DeviceUtils;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class AppCore {
	/**
	 * BrandingConfig.initialize sets this field, and BaseApp calls it with the application
	 * Context, so the instance keeps a Context for the life of the process.
	 */
	@SuppressLint("StaticFieldLeak")
	protected static BrandingConfig instance;

	public RequestQueue requestQueue;
	public RequestQueue pairingRequestQueue;
	public ConfigurationModel configuration;
	/**
	 * Taken from the device locale when the object is built, through getDefaultLanguage.
	 */
	public Language language = getDefaultLanguage();
	/**
	 * 5 * 1000 gives 5000 ms.
	 */
	public int deactivationDurationMs = 5 * 1000;
	public long deactivationStartNanos = 0;
	public boolean deactivationReceived = false;
	public boolean backToPortalEnabled;
	public boolean shouldCheckApkVersion = true;
	public boolean shouldAskForPassword = true;
	public boolean portalEnabled = true;
	public int volumeLevel = 6;
	/**
	 * Package-private so that BrandingConfig can fill it. Keys are view names, and the "default"
	 * entry serves as the fallback and the template for new entries.
	 */
	HashMap<String, BrandingView> brandingViews = new HashMap<>();
	public final HomePageButtonModel homePageButton = new HomePageButtonModel();
	public final BackToPortalButtonModel backToPortalButton = new BackToPortalButtonModel();
	protected final Context context;

	private Category[] menuItems;
	private AudioPlaybackState audioPlaybackState;
	/**
	 * One state per media id, created on first request by getVideoPlaybackState.
	 */
	private HashMap<String, VideoPlaybackState> videoPlaybackStates = new HashMap<>();
	private AudioManager audioManager = null;
	/**
	 * Final and refilled in place, so a list returned by getMediaList sees later changes.
	 */
	private final List<Media> mediaList = new ArrayList<>();
	private MediaAsset mediaAsset;
	/**
	 * Copied lazily from configuration by getOpaqueUserId. refreshConfiguration and
	 * handleRequestError set it to null so that it is read again.
	 */
	private String cachedOpaqueUserId;
	/**
	 * Set while a re-request of the configuration is pending, so further errors do not start a
	 * second one.
	 */
	private boolean reauthInProgress = false;
	public boolean online = false;
	public boolean flightInfoEnabled = false;
	public boolean cachingEnabled = true;
	private boolean tablet;
	public boolean trialMode = false;
	public boolean splashAdEnabled = false;
	public boolean pendingRefresh = false;

	public AppCore(Context context) {
		this.context = context;
	}

	public static BrandingConfig getInstance() {
		return instance;
	}

	/**
	 * If LanguageRepository.findByIso3 knows the locale's ISO3 code, the API language becomes that
	 * entry's enum name, and the GUI language and title come from the entry. Otherwise all three
	 * are taken straight from the locale.
	 */
	public static Language getDefaultLanguage() {
		Locale locale = Locale.getDefault();
		Language language = new Language();
		language.guiLanguage = locale.getISO3Language();
		language.apiLanguage = locale.getISO3Language();
		language.title = locale.getDisplayName();

		LanguageRepository knownLanguage = LanguageRepository.findByIso3(locale.getISO3Language());
		if (knownLanguage != null) { // try to find the language in order to be sure that it is one of the available languages
			language.apiLanguage = knownLanguage.name();
			language.guiLanguage = knownLanguage.guiLanguage;
			language.title = knownLanguage.title;
		}

		return language;
	}

	private void configureHostnameVerifier() {
		HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
	}

	/**
	 * The enabled flag comes from a boolean resource. The second queue exists only when that flag
	 * is true, which is why cancelRequests checks the same flag before using it.
	 */
	private void setupPairing() {
		PairingManager.getInstance().setPairingEnabled(context.getResources().getBoolean(R.bool.rw_pairing_functionality_enabled));
		if (PairingManager.getInstance().isPairingEnabled()) {
			// Pairing requests are redirected to the host and port of the configured server
			pairingRequestQueue = Volley.newRequestQueue(context,
				new HurlStack(
					new HurlStack.UrlRewriter() {
						@Override
						public String rewriteUrl(String url) {
							// For either pairing host, the host is swapped for the base URL's
							// host. If the ports differ, the port is swapped too. For example, a
							// pairing URL on port 9000 with a base URL on port 8080 ends up on
							// port 8080.
							if (url.contains("pairing.primary.example") || url.contains("pairing.secondary.example")) {
								try {
									URL configUrl = new URL(ServerUrls.getBaseUrl());
									URL pairingUrl = new URL(url);
									url = url.replace("pairing.primary.example", configUrl.getHost()).replace("pairing.secondary.example", configUrl.getHost());
									if (pairingUrl.getPort() != configUrl.getPort()) {
										url = url.replace(":" + pairingUrl.getPort(), ":" + configUrl.getPort());
									}
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
							}
							return url;
						}
					}, (SSLSocketFactory) SSLSocketFactory.getDefault()
				)
			);
		}
	}

	/**
	 * Deletes the directory given by getCacheDirectory and clears Glide's in-memory cache.
	 */
	private void clearImageCache() {
		com.axinom.axdroid.library.io.FileUtils.deleteDirectory(getCacheDirectory());
		Glide.get(context).clearMemory();
	}

	/**
	 * Adds "vpcu" only if pairing is enabled at the time of the call. BrandingConfig's override
	 * registers its own views and calls this last.
	 */
	protected void initBrandingViews() {
		if (PairingManager.getInstance().isPairingEnabled()) {
			brandingViews.put("vpcu", new BrandingView(
				"vpcu",
				android.R.color.black,
				R.color.rw_text_view_main,
				R.color.rw_text_view_main,
				android.R.color.black,
				R.color.rw_text_view_main,
				R.color.rw_text_view_main,
				R.drawable.rw_control_normal,
				R.drawable.rw_control_selection));
		}
	}

	/**
	 * A re-request runs only for a NoConnectionError or an AuthFailureError with status 401, when
	 * none is already pending and a configuration exists. Both copies of the opaque user id are
	 * cleared first, and the configuration is then requested again for the current API language.
	 */
	public void handleRequestError(VolleyError error) {
		// Re-request the opaque user id after a connection failure or an HTTP 401
		if ((error instanceof NoConnectionError || (error instanceof AuthFailureError && error.networkResponse.statusCode == 401)) && !reauthInProgress && configuration != null) {
			cachedOpaqueUserId = null;
			configuration.opaqueUserId = null;
			BrandedConfigurationRequest br = new BrandedConfigurationRequest(
				ServerUrls.getConfigurationUrl(language.apiLanguage),
				DeviceUtils.getDeviceJson(),
				new Response.Listener<ConfigurationModel>() {
					@Override
					public void onResponse(ConfigurationModel data) {
						// Only a response with a non-empty id is stored. The flag is cleared on
						// success, on an empty response and on error, so a later failure can start
						// a new re-request.
						if (data != null && !TextUtils.isEmpty(data.opaqueUserId)) {
							Timber.i("Setting opaqueUserId to: " + data.opaqueUserId);
							configuration.opaqueUserId = data.opaqueUserId;
							// Refills cachedOpaqueUserId, which was set to null above.
							getOpaqueUserId();
						} else {
							Timber.w("re-request for user opaque id failed. response is null of opaque id is empty.");
						}
						reauthInProgress = false;
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Timber.w("re-request for user opaque id failed with error: " + error.getMessage());
						reauthInProgress = false;
					}
				}
			);
			// The tag lets cancelRequests with this class's simple name cancel the request.
			br.setTag(BrandedConfigurationRequest.class.getSimpleName());
			// Set before the request is queued, so an error that arrives meanwhile sees a
			// re-request already pending.
			reauthInProgress = true;
			requestQueue.add(br);
		}
	}

	/**
	 * Copies only non-empty fields, so a partial model keeps earlier values. Translations are
	 * replaced as a whole when non-empty. The menu is then rebuilt so getMenuItems reflects the
	 * new configuration.
	 */
	public void applyBackToPortalButtonTheme(BackToPortalButtonModel backToPortalModel) {
		if (backToPortalModel == null) {
			Timber.w("back to portal button theme cannot be loaded from manifest file");
		} else {
			if (!TextUtils.isEmpty(backToPortalModel.url)) {
				backToPortalButton.url = backToPortalModel.url;
			}
			if (!TextUtils.isEmpty(backToPortalModel.background)) {
				backToPortalButton.background = backToPortalModel.background;
			}
			if (!TextUtils.isEmpty(backToPortalModel.icon)) {
				backToPortalButton.icon = backToPortalModel.icon;
			}
			if (!TextUtils.isEmpty(backToPortalModel.textColor)) {
				backToPortalButton.textColor = backToPortalModel.textColor;
			}
			if (!TextUtils.isEmpty(backToPortalModel.labelDefault)) {
				backToPortalButton.labelDefault = backToPortalModel.labelDefault;
			}
			if (backToPortalModel.translations != null && backToPortalModel.translations.size() > 0) {
				backToPortalButton.translations = backToPortalModel.translations;
			}
			refreshMenuItems();
		}
	}

	/**
	 * Merges the same way as the back-to-portal button, but it has no icon field and does not
	 * rebuild the menu.
	 */
	public void applyHomePageButtonTheme(HomePageButtonModel homePageButtonModel) {
		if (homePageButtonModel == null) {
			Timber.w("home page link button theme cannot be loaded from manifest file");
		} else {
			if (!TextUtils.isEmpty(homePageButtonModel.url)) {
				homePageButton.url = homePageButtonModel.url;
			}
			if (!TextUtils.isEmpty(homePageButtonModel.background)) {
				homePageButton.background = homePageButtonModel.background;
			}
			if (!TextUtils.isEmpty(homePageButtonModel.textColor)) {
				homePageButton.textColor = homePageButtonModel.textColor;
			}
			if (!TextUtils.isEmpty(homePageButtonModel.labelDefault)) {
				homePageButton.labelDefault = homePageButtonModel.labelDefault;
			}
			if (homePageButtonModel.translations != null && homePageButtonModel.translations.size() > 0) {
				homePageButton.translations = homePageButtonModel.translations;
			}
		}
	}

	public void setMediaAsset(MediaAsset mediaAsset) {
		this.mediaAsset = mediaAsset;
	}

	/**
	 * Cancels every request whose tag equals the given one, in the main queue and, when pairing is
	 * enabled, in the pairing queue. tag must not be null, because tag.equals is called.
	 */
	public void cancelRequests(final Object tag) {
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return tag.equals(request.getTag());
			}
		});
		if (PairingManager.getInstance().isPairingEnabled()) {
			pairingRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return tag.equals(request.getTag());
				}
			});
		}
	}

	/**
	 * The saved playback state of a video, created on first use, so a position saved in it can be
	 * read again when the video is played later.
	 */
	public VideoPlaybackState getVideoPlaybackState(String mediaId) {
		if (!videoPlaybackStates.containsKey(mediaId)) {
			videoPlaybackStates.put(mediaId, new VideoPlaybackState(mediaId));
		}
		return videoPlaybackStates.get(mediaId);
	}

	/**
	 * After removal, the next getVideoPlaybackState call for this id returns a fresh state.
	 */
	public void removeVideoPlaybackState(String mediaId) {
		if (videoPlaybackStates.containsKey(mediaId)) {
			videoPlaybackStates.remove(mediaId);
		}
	}

	/**
	 * A missing or null entry is first created as a copy of "default", or as a bare view when
	 * there is no default. Then only non-empty fields of themeModel overwrite it. themeModel must
	 * not be null.
	 */
	public void updateOrCreateBrandingViewFromExternalViewModel(String key, ViewModel themeModel) {
		Timber.d("updateOrCreateBrandingViewFromExternalViewModel for key[" + key + "]");
		if (!brandingViews.containsKey(key) || brandingViews.get(key) == null) {
			BrandingView defBrandingView = null;
			if (brandingViews.containsKey("default")) {
				defBrandingView = brandingViews.get("default");
			}
			if (defBrandingView != null) {
				brandingViews.put(key, BrandingView.initBrandingViewWithDefault(key, defBrandingView));
			} else {
				brandingViews.put(key, new BrandingView(key));
			}
		}

		BrandingView brandingView = brandingViews.get(key);

		// The guide background falls back to the general background when guidePageBg is empty. If
		// both are empty, the old value stays.
		if (!TextUtils.isEmpty(themeModel.guidePageBg)) {
			brandingView.guidePageBg = themeModel.guidePageBg;
		} else if (!TextUtils.isEmpty(themeModel.background)) {
			brandingView.guidePageBg = themeModel.background;
		}

		if (!TextUtils.isEmpty(themeModel.guidePagePrimaryTextColor)) {
			brandingView.guidePagePrimaryColor = themeModel.guidePagePrimaryTextColor;
		}
		if (!TextUtils.isEmpty(themeModel.guidePageSecondaryTextColor)) {
			brandingView.guidePageSecondaryColor = themeModel.guidePageSecondaryTextColor;
		}
		if (!TextUtils.isEmpty(themeModel.detailPageBg)) {
			brandingView.detailPageBg = themeModel.detailPageBg;
		}
		if (!TextUtils.isEmpty(themeModel.detailPagePrimaryTextColor)) {
			brandingView.detailPagePrimaryColor = themeModel.detailPagePrimaryTextColor;
		}
		if (!TextUtils.isEmpty(themeModel.detailPageSecondaryTextColor)) {
			brandingView.detailPageSecondaryColor = themeModel.detailPageSecondaryTextColor;
		}
		if (!TextUtils.isEmpty(themeModel.iconNormal)) {
			brandingView.iconNormal = themeModel.iconNormal;
		}
		if (!TextUtils.isEmpty(themeModel.iconSelected)) {
			brandingView.iconSelected = themeModel.iconSelected;
		}
		if (!TextUtils.isEmpty(themeModel.headerIcon)) {
			brandingView.headerIcon = themeModel.headerIcon;
		}
	}

	/**
	 * A null or empty list is ignored and the previous items stay.
	 */
	public void setMediaList(List<Media> mediaItems) {
		if (mediaItems != null && mediaItems.size() > 0) {
			mediaList.clear();
			mediaList.addAll(mediaItems);
		}
	}

	/**
	 * cleanPath also turns news articles back to the dark theme. The API version always returns to
	 * "1.0", and the image cache is always cleared.
	 */
	public void resetState(boolean cleanPath) {
		if (cleanPath) {
			ServerUrls.newsLightTheme = false;
		}
		ServerUrls.serverPath = null;
		ServerUrls.apiVersion = "1.0";
		// With configuration null, handleRequestError skips the re-request, and getOpaqueUserId
		// and refreshMenuItems no longer read from it until a new configuration is set. Menu items
		// already cached by getMenuItems stay.
		configuration = null;
		deactivationReceived = false;
		clearImageCache();
	}

	/**
	 * An empty or unknown name falls back to "default". If there is no default entry, the result
	 * is null.
	 */
	public BrandingView getBrandingView(String name) {
		if (!TextUtils.isEmpty(name) && brandingViews.containsKey(name)) {
			return brandingViews.get(name);
		} else {
			return brandingViews.get("default");
		}
	}

	public boolean updateOnlineState(Context context) {
		online = isNetworkAvailable(context);
		return online;
	}

	/**
	 * The order matters. setupPairing must run before initBrandingViews, which reads the pairing
	 * flag. refreshConfiguration runs after both queues exist.
	 */
	void setUp() {
		TypedValue value = new TypedValue();
		context.getResources().getValue(R.dimen.rw_text_line_spacing, value, true);
		value.getFloat();
		Timber.plant(new LogTree());
		updateOnlineState(context);
		// The device type string is looked up by resource name, and any value other than "Phone"
		// counts as a tablet.
		tablet = !"Phone".equals(context.getString(context.getResources().getIdentifier("rw_device_type", "string", context.getPackageName())));
		configureHostnameVerifier();
		setupPairing();
		// The main queue's rewriter returns every URL unchanged.
		requestQueue = Volley.newRequestQueue(context, new HurlStack(
			new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String url) {
					return url;
				}
			}, (SSLSocketFactory) SSLSocketFactory.getDefault()
		));

		backToPortalEnabled = context.getResources().getBoolean(R.bool.rw_back_to_portal_functionality_enabled);
		splashAdEnabled = context.getResources().getBoolean(R.bool.rw_splash_advertisement_enabled);
		refreshConfiguration();
		initBrandingViews();
	}

	/**
	 * True while an active network is connected or still connecting.
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public Context getContext() {
		return context;
	}

	public AudioPlaybackState getAudioPlaybackState() {
		if (audioPlaybackState == null) {
			audioPlaybackState = new AudioPlaybackState();
		}
		return audioPlaybackState;
	}

	/**
	 * Returns null until the configuration carries a non-empty id. Once the id is cached, later
	 * changes to configuration.opaqueUserId are not seen until the cache is set to null.
	 */
	public String getOpaqueUserId() {
		if (cachedOpaqueUserId == null && configuration != null && !TextUtils.isEmpty(configuration.opaqueUserId)) {
			cachedOpaqueUserId = configuration.opaqueUserId;
		}
		return cachedOpaqueUserId;
	}

	/**
	 * The device's id, which also names it as a web socket client.
	 */
	public String getClientId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public boolean isTablet() {
		return tablet;
	}

	/**
	 * Resets the pairing and connection singletons, reads the splash flag again and clears the
	 * cached opaque id. resetState(true) then also turns the news theme back, sets the API version
	 * back to "1.0" and clears the image cache.
	 */
	public void refreshConfiguration() {
        PairingManager.getInstance().reset();
        ConnectionGuard.getInstance().reset();
        splashAdEnabled = context.getResources().getBoolean(R.bool.rw_splash_advertisement_enabled);
        cachedOpaqueUserId = null;
		resetState(true);
	}

	/**
	 * Fetched from the system on first use and reused afterwards.
	 */
	public AudioManager getAudioManager() {
		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager;
	}

	public List<Media> getMediaList() {
		return mediaList;
	}

	/**
	 * For a files directory F and package P, this gives F/P/theme/.
	 */
	public String getThemeDirectory() {
		return context.getFilesDir().getPath() + "/" + context.getPackageName() + "/theme/";
	}

	public String getPdfDirectory() {
		return context.getFilesDir().getPath() + "/pdf/";
	}

	/**
	 * The display density factor is passed to DisplayUtils.getDensityName, and the bucket name it
	 * returns is logged and returned.
	 */
	public String getDensityBucket() {
		float dpi = context.getResources().getDisplayMetrics().density;
		String densityBucket = com.axinom.axdroid.library.util.DisplayUtils.getDensityName(dpi);
		Timber.i("DEVICE DENSITY: " + densityBucket + "[" + dpi + "]");
		return densityBucket;
	}

	/**
	 * Shares the F/P base with the theme directory. clearImageCache deletes this directory.
	 */
	public File getCacheDirectory() {
		return new File(context.getFilesDir().getPath() + "/" + context.getPackageName() + "/cache/");
	}

	public MediaAsset getMediaAsset() {
		return mediaAsset;
	}

	/**
	 * Built from configuration on first call and cached after that. The result is null while
	 * nothing is cached and configuration is null.
	 */
	public synchronized Category[] getMenuItems() {
		if (menuItems == null && configuration != null) {
			menuItems = configuration.getMenuItemsAccordingToPairing();
		}

		return menuItems;
	}

	/**
	 * Rebuilds the cache from the current configuration. Does nothing when configuration is null.
	 */
	public synchronized void refreshMenuItems() {
		if (configuration != null) {
			menuItems = configuration.getMenuItemsAccordingToPairing();
		}
	}
}

/*
 * Runs the startup sequence that leads to the main screen. It finds a reachable server, checks the
 * API and APK versions, loads the configuration, registers languages and sends the chosen
 * language, then loads theme and splash data and either shows an advertisement fragment or starts
 * MainActivity. Each step is a Volley request whose listener calls the next method, so the
 * callbacks fix the order. State is shared through singletons (AppCore, ServerUrls,
 * ConnectionGuard, ThemeHelper) and a few fields here, and cached results such as a known server
 * path or a stored configuration let later runs skip steps.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.application.BrandingConfig;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.data.ConfigStatus;
import com.zenritec.rave.ife.language.LanguageRepository;
import com.zenritec.rave.ife.dialogs.ExternalLinkDialog;
import com.zenritec.rave.ife.dialogs.LoadingDialog;
import com.zenritec.rave.ife.dialogs.NoConnectionDialog;
import com.zenritec.rave.ife.dialogs.RestartDialog;
import com.zenritec.rave.ife.fragments.AdvertisementFragment;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.rave.ife.managers.PairingManager;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.models.Language;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.models.VersionsModel;
import com.zenritec.rave.ife.request.BrandedConfigurationRequest;
import com.zenritec.rave.ife.request.ConfigurationRequest;
import com.zenritec.rave.ife.request.HeadRequest;
import com.zenritec.rave.ife.request.LanguageUpdateRequest;
import com.zenritec.rave.ife.request.PairingRequest;
import com.zenritec.rave.ife.request.SplashDownloadRequest;
import com.zenritec.rave.ife.request.ThemeRequest;
import com.zenritec.rave.ife.request.VersionCheckRequest;
import com.zenritec.rave.ife.request.VersionsRequest;
import com.zenritec.rave.ife.utils.DeviceUtils;
import com.zenritec.rave.ife.utils.PasswordHasher;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

public class SplashActivity extends NetworkAwareActivity {

    private ProgressBar progressBar;

    /**
     * These flags survive recreation through the instance state bundle, except
     * configRequestInProgress: it stops a second configuration request from being queued while
     * one is pending, and a pending request answers the instance that sent it.
     */
    private boolean configRequestInProgress;
    /**
     * Set while server discovery runs; cleared when discovery succeeds or finally fails.
     */
    private boolean serverCheckInProgress;
    /**
     * Selects GET (true) or POST (false) for the configuration request. It comes from the versions
     * response, or is forced to true when only the base server answered the HEAD probe.
     */
    private boolean useGetForConfig;
    /**
     * Set when discovery starts, so a server found through its versions endpoint is checked again
     * on later runs. Cleared when the server was accepted only through the HEAD probe.
     */
    private boolean shouldCheckVersions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_activity_splash);

        ImageView splashScreen = (ImageView) findViewById(R.id.rw_loading_page_bg);
        splashScreen.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.rw_launch_bg, null)
        );

        progressBar = (ProgressBar) findViewById(R.id.rw_splash_progress);

        // The bundle is null on first launch, so the flags keep their false defaults.
        if (savedInstanceState != null) {
            serverCheckInProgress = savedInstanceState.getBoolean("ServerCheckRequestInProgress");
            useGetForConfig = savedInstanceState.getBoolean("UseGetForConfig");
            shouldCheckVersions = savedInstanceState.getBoolean("ShouldCheckVersions");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ServerCheckRequestInProgress", serverCheckInProgress);
        outState.putBoolean("UseGetForConfig", useGetForConfig);
        outState.putBoolean("ShouldCheckVersions", shouldCheckVersions);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The connection is checked each time the activity becomes visible, for example after
        // returning from the Wi-Fi settings opened by NoConnectionDialog.
        checkConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The steps still pending answer this instance only; a recreated one runs its own.
        AppCore.getInstance().cancelRequests(VersionsRequest.class.getSimpleName());
        AppCore.getInstance().cancelRequests(ConfigurationRequest.class.getSimpleName());
        AppCore.getInstance().cancelRequests(BrandedConfigurationRequest.class.getSimpleName());
        AppCore.getInstance().cancelRequests(LanguageUpdateRequest.class.getSimpleName());
        AppCore.getInstance().cancelRequests(ThemeRequest.class.getSimpleName());
        super.onDestroy();
    }

    @Override
    protected void onNetworkAvailable() {
        super.onNetworkAvailable();
        // The chain starts only when updateOnlineState returns true; otherwise nothing is
        // requested here.
        if (BrandingConfig.getInstance().updateOnlineState(this)) {
            makePairingConfigurationRequest();
        }
    }

    /**
     * Sends the pairing configuration request only when pairing is allowed. Both its success and
     * its failure continue to checkAvailableServer, so a pairing failure never blocks startup.
     */
    private void makePairingConfigurationRequest() {
        if (PairingManager.getInstance().isPairingAllowed()) {
            Timber.d("makePairingConfigurationRequest");
            AppCore.getInstance().pairingRequestQueue.add(new PairingRequest(new Response.Listener<PairingResponse>() {
                        @Override
                        public void onResponse(PairingResponse response) {
                            checkAvailableServer();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Timber.d(error, error.getMessage());
                            checkAvailableServer();
                        }
                    }));
        } else {
            Timber.d("Pairing is not allowed for current airlines. Skipping pairing config check.");
            checkAvailableServer();
        }
    }

    /**
     * Picks the next step from what is already known. With no server path it starts discovery on
     * the primary URL; with a path and shouldCheckVersions set it checks the API version again;
     * otherwise it goes straight to configuration.
     */
    private void checkAvailableServer() {
        RestartDialog dialog = findFragment(RestartDialog.class);

        Timber.d("checking available server, server url = " + ServerUrls.serverPath + " should check " + shouldCheckVersions);
        Timber.d("ServiceNotAvailableDialog visible = " + (dialog == null));
        // A retry from the RestartDialog arrives here, so a restart dialog still showing is closed
        // first.
        if (dialog != null) {
            dialog.dismiss();
        }

        if (TextUtils.isEmpty(ServerUrls.serverPath)) {
            // Example: the path is empty, so this flag becomes true. Discovery succeeds through
            // checkServerDomain, which keeps it true, so a later retry takes the
            // makeVersionsRequest branch.
            serverCheckInProgress = true;
            shouldCheckVersions = true;
            setLoadingVisible(true);
            checkServerDomain(ServerUrls.getServerUrl());
        } else if (shouldCheckVersions) {
            makeVersionsRequest();
        } else {
            makeConfigurationRequestIfNeeded();
        }
    }

    private void onServerCheckDone() {
        makeConfigurationRequestIfNeeded();
    }

    private void makeVersionsRequest() {
        Timber.d("makeVersionsRequest");
        // Offline, nothing is queued and the chain stops until checkAvailableServer runs again.
        if (AppCore.getInstance().online) {
            // An earlier versions request is cancelled by tag, so only one response continues the
            // chain.
            AppCore.getInstance().cancelRequests(VersionsRequest.class.getSimpleName());
            AppCore.getInstance().requestQueue.add(
                    new VersionsRequest(ServerUrls.getVersionsUrl(ServerUrls.serverPath),
                            new Response.Listener<VersionsModel>() {
                                @Override
                                public void onResponse(VersionsModel response) {
                                    Timber.d("on versions request success, versionIsNotSupported = " + response.versionIsNotSupported);
                                    if (response.versionIsNotSupported) {
                                        Timber.e("error: application does not support the server API version.");
                                        showRestartDialog();
                                        setLoadingVisible(false);
                                    } else {
                                        // The server's answer decides whether the configuration is
                                        // fetched with GET or POST.
                                        useGetForConfig = response.useGetRequestForConfig();
                                        makeConfigurationRequestIfNeeded();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Timber.e("on versions request failed, error: " + error.getMessage());

                            showRestartDialog();
                            setLoadingVisible(false);
                        }
                    })
                    .setTag(VersionsRequest.class.getSimpleName()));
        }
    }

    /**
     * Discovery has failed at its last step. serverPath is still empty, so a retry from the dialog
     * starts discovery again from the primary URL.
     */
    private void onServerCheckError() {
        Timber.d("onServerCheckError");

        showRestartDialog();

        setLoadingVisible(false);

        serverCheckInProgress = false;
    }

    /**
     * Checks in order: online state, then a pending APK version check, then a configuration
     * already held by AppCore, then a new request. Offline, it does nothing.
     */
    private void makeConfigurationRequestIfNeeded() {
        Timber.d("makeConfigurationRequestIfNeeded, connection = " + AppCore.getInstance().online);

        if (AppCore.getInstance().online) {
            Timber.d("shouldCheckNewerAPKVersionOnTheServer = " + AppCore.getInstance().shouldCheckApkVersion);
            // The APK check comes first. The configuration is requested only after the check's
            // error listener has cleared this flag.
            if (AppCore.getInstance().shouldCheckApkVersion) {
                makeApkVersionCheckRequest();
            } else {
                Timber.d("configurationModel = " + AppCore.getInstance().configuration);
                // A configuration AppCore already holds is reused without a request, for example
                // when this method runs again after an earlier success.
                if (AppCore.getInstance().configuration != null) {
                    processConfiguration(AppCore.getInstance().configuration);
                } else {
                    Timber.d("mConfigurationRequestInProgress = " + configRequestInProgress);
                    if (!configRequestInProgress) {
                        setLoadingVisible(true);
                        configRequestInProgress = true;

                        Timber.d("Will use get request for config request: " + useGetForConfig);
                        if (useGetForConfig) {
                            makeConfigurationGetRequest();
                        } else {
                            makeConfigurationPostRequest();
                        }

                        Timber.d(this + " request added here");
                    }
                }
            }
        }
    }

    /**
     * A success response means the server has a newer APK, and startup ends at the update dialog.
     * An error, which also covers the same or an older version, lets startup continue. This
     * request carries no tag.
     */
    private void makeApkVersionCheckRequest() {
        Timber.d("makeApkVersionCheckRequest");
        AppCore.getInstance().requestQueue.add(new VersionCheckRequest(
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean newerVersion) {
                        Timber.d("version on server is newer.");
                        setLoadingVisible(false);
                        showUpdateDialog();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.d("version on server is same or older or error while loading: " + error.getMessage());
                        // Clearing shouldCheckApkVersion before re-entering makes the next call go on to
                        // configuration instead of repeating this check.
                        AppCore.getInstance().shouldCheckApkVersion = false;
                        makeConfigurationRequestIfNeeded();
                    }
                }));
    }

    // Requests the configuration for the current language via POST.
    private void makeConfigurationPostRequest() {
        Timber.d("makeConfiguration*Post*Request");
        // An earlier POST still pending is cancelled, so only one configuration response reaches
        // processConfiguration.
        AppCore.getInstance().cancelRequests(BrandedConfigurationRequest.class.getSimpleName());

        // The device JSON is the body, and the URL carries the current language's apiLanguage, so
        // AppCore.language must be set before this call.
        AppCore.getInstance().requestQueue.add(new BrandedConfigurationRequest(ServerUrls
                .getConfigurationUrl(AppCore.getInstance().language.apiLanguage), DeviceUtils.getDeviceJson(),
                new Response.Listener<ConfigurationModel>() {

                    @Override
                    public void onResponse(ConfigurationModel response) {
                        Timber.d("makeConfiguration*Post*Request success");
                        processConfiguration(response);
                        // By now processConfiguration has stored the result in AppCore, so a later
                        // call reuses it instead of requesting again.
                        configRequestInProgress = false;
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.e("makeConfiguration*Post*Request error: " + error.getMessage());

                showRestartDialog();

                setLoadingVisible(false);

                // Clearing the flag lets a retry queue a fresh request.
                configRequestInProgress = false;
            }
        })
                .setTag(BrandedConfigurationRequest.class.getSimpleName()));
    }

    // Requests the configuration for the current language via GET.
    private void makeConfigurationGetRequest() {
        Timber.d("makeConfiguration*Get*Request");
        // Same rule as the POST variant: one pending GET at a time, matched by the
        // ConfigurationRequest tag.
        AppCore.getInstance().cancelRequests(ConfigurationRequest.class.getSimpleName());

        AppCore.getInstance().requestQueue.add(new ConfigurationRequest(ServerUrls
                .getConfigurationUrl(AppCore.getInstance().language.apiLanguage),
                new Response.Listener<ConfigurationModel>() {

                    @Override
                    public void onResponse(ConfigurationModel response) {
                        Timber.d("makeConfiguration*Get*Request success");
                        processConfiguration(response);
                        configRequestInProgress = false;
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.e("makeConfiguration*Get*Request error: " + error.getMessage());

                showRestartDialog();

                setLoadingVisible(false);

                configRequestInProgress = false;
            }
        })
                .setTag(ConfigurationRequest.class.getSimpleName()));
    }

    /**
     * Theme step. If the manifest is already loaded it goes straight to proceedAfterSplash and
     * skips loadSplashScreen. Otherwise success, failure and a missing URL all pass through
     * onThemeStep to the splash step, so the theme never blocks startup. AppCore.configuration
     * must be non-null here.
     */
    private void loadTheme() {
        if (ThemeHelper.isManifestLoaded()) {
            proceedAfterSplash();
            return;
        }

        setLoadingVisible(true);
        Timber.d("Start loading theme file.");
        // Any theme download still pending is dropped, so only one theme response continues the
        // chain.
        AppCore.getInstance().cancelRequests(ThemeRequest.class.getSimpleName());
        String brandingUrl = AppCore.getInstance().configuration.getBrandingUrl();
        if (!TextUtils.isEmpty(brandingUrl)) {
            ThemeRequest request = new ThemeRequest(brandingUrl, new Response.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                    onThemeStep("Theme successfully downloaded, unzipped and parsed");
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    onThemeStep("Theme was not received nor processed.");
                }
            });
            request.setTag(ThemeRequest.class.getSimpleName());

            AppCore.getInstance().requestQueue.add(request);
        } else {
            onThemeStep("Theme url is not available. Skip theme loading.");
        }
    }

    /**
     * Splash step: fetches splash/splash.json from the branding folder, joined by plain
     * concatenation, so the folder URL needs a trailing slash. A failed download or a missing
     * folder turns splashAdEnabled off, so proceedAfterSplash goes straight to MainActivity.
     */
    private void loadSplashScreen() {
        if (ThemeHelper.isSplashLoaded()) {
            onSplashStep("Splash screen data already loaded.");
            return;
        }

        String brandingFolder = AppCore.getInstance().configuration.getBrandingFolderUrl();
        if (!TextUtils.isEmpty(brandingFolder)) {
            SplashDownloadRequest splashRequest = new SplashDownloadRequest(
                    brandingFolder + "splash/splash.json",
                    new Response.Listener<Boolean>() {

                        @Override
                        public void onResponse(Boolean response) {
                            onSplashStep("Splash file successfully downloaded, and parsed");
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppCore.getInstance().splashAdEnabled = false;

                    onSplashStep("Splash file was not received nor processed.");
                }
            }
            );

            // It carries the ThemeRequest tag, so cancelling theme requests in onDestroy and
            // onBackPressed also cancels this download.
            splashRequest.setTag(ThemeRequest.class.getSimpleName());

            AppCore.getInstance().requestQueue.add(splashRequest);
        } else {
            AppCore.getInstance().splashAdEnabled = false;

            onSplashStep("Splash file was not received nor processed.");
        }
    }

    /**
     * Last step. With splash data loaded and ads enabled it adds AdvertisementFragment and keeps
     * this activity open; otherwise it starts MainActivity and finishes.
     */
    private void proceedAfterSplash() {
        if (ThemeHelper.isSplashLoaded() && AppCore.getInstance().splashAdEnabled) {
            Timber.d("Showing advertisement fragment");
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.rw_splash_advertisement_placeholder);

            // The instanceof check stops a second fragment from being added when this runs again
            // and the placeholder already holds one.
            if (!(f instanceof AdvertisementFragment)) {
                AdvertisementFragment advertisementFragment = new AdvertisementFragment();

                fm.beginTransaction()
                        .add(R.id.rw_splash_advertisement_placeholder, advertisementFragment)
                        .commit();
            }
        } else {
            setLoadingVisible(false);

            Timber.d("startMainActivity");
            Intent myIntent = new Intent(SplashActivity.this, MainActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(myIntent);
            // Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses both the opening and the
            // closing transition.
            overridePendingTransition(0, 0);
            SplashActivity.this.finish();
        }
    }

    /**
     * Applies a configuration: stores it in AppCore, then checks the password, then the READY
     * status, then sets up languages and topics and reports the chosen language to the server. The
     * language request's success and error both continue to loadTheme.
     */
    private void processConfiguration(ConfigurationModel configuration) {
        AppCore.getInstance().configuration = configuration;
        AppCore.getInstance().refreshMenuItems();

        Timber.d("processConfigurationResponse");
        Timber.d("password hash is empty" + TextUtils.isEmpty(configuration.passwordHash));
        Timber.d("shouldAskForPasswordIdDefinedServer" + AppCore.getInstance().shouldAskForPassword);
        // The password prompt appears only for a non-empty hash that differs from the fixed
        // constant, and only while shouldAskForPassword is set. A correct password clears the flag and
        // this method runs again.
        if (!TextUtils.isEmpty(configuration.passwordHash) && !"9c54c962f0a63b1c8b7d442c070f5a79".equals(configuration.passwordHash) &&
                AppCore.getInstance().shouldAskForPassword) {
            showPasswordDialog();
            setLoadingVisible(false);
        } else {
            Timber.d("response.status = " + configuration.status.name());
            if (configuration.status != ConfigStatus.READY) {
                showRestartDialog();
                setLoadingVisible(false);
            } else {
                // Each available language is added to LanguageRepository, and the one whose
                // apiLanguage equals currentLanguage becomes the app language. Example: en and ru
                // with currentLanguage ru selects ru. If none matches, AppCore.language keeps its
                // earlier value.
                if ((configuration.availableLanguages != null) && (configuration.availableLanguages.length > 0)) {
                    for (Language language : configuration.availableLanguages) {
                        LanguageRepository.add(language);

                        if (language.apiLanguage.equals(configuration.currentLanguage)) {
                            AppCore.getInstance().language = language;
                        }
                    }
                } else {
                    // With no languages from the server, the default language is used and written
                    // back as a one-element array.
                    AppCore.getInstance().language = AppCore.getDefaultLanguage();
                    configuration.availableLanguages = new Language[]{AppCore.getInstance().language};
                }

                // Flight info is on only when a topic name is given; a null or empty topic turns
                // it off.
                AppCore.getInstance().flightInfoEnabled = !TextUtils.isEmpty(configuration.flightInfoTopic);

                ConnectionGuard.getInstance().setDecompressionTopic(configuration.decompressionTopic);
                ConnectionGuard.getInstance().setPaZonesTopic(configuration.paZonesTopic);
                ConnectionGuard.getInstance().setServiceInterruptionTopic(configuration.serviceInterruptionTopic);

                // A language update still pending is cancelled before the new one is queued.
                AppCore.getInstance().cancelRequests(LanguageUpdateRequest.class.getSimpleName());
                LanguageUpdateRequest languageUpdateRequest = new LanguageUpdateRequest(
                        ServerUrls.getLanguageChangeUrl(),
                        AppCore.getInstance().language.apiLanguage,
                        new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                Timber.d("language change accepted by server");
                                loadTheme();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e("language change not accepted by server");

                        loadTheme();
                    }
                });
                languageUpdateRequest.setTag(LanguageUpdateRequest.class.getSimpleName());

                AppCore.getInstance().requestQueue.add(languageUpdateRequest);
            }
        }
    }

    /**
     * Probes a server by requesting its versions endpoint. A supported answer makes the URL the
     * server path and records GET or POST for configuration. An unsupported API version ends
     * discovery, and a failed request falls through to the HEAD probe in checkBaseServer. This
     * request carries no tag.
     */
    private void checkServerDomain(final String serverUrl) {
        Timber.d("makeDomainCheckWithVersionsRequest, serverUrl = " + serverUrl);

        AppCore.getInstance().requestQueue.add(new VersionsRequest(ServerUrls.getVersionsUrl(serverUrl),
                new Response.Listener<VersionsModel>() {
                    @Override
                    public void onResponse(VersionsModel response) {
                        if (response.versionIsNotSupported) {
                            Timber.e("error: application does not support the server API version, serverUrl = " + serverUrl);
                            onServerCheckError();
                        } else {
                            Timber.d("Versions method exists on server, serverUrl = " + serverUrl);

                            ServerUrls.serverPath = serverUrl;
                            useGetForConfig = response.useGetRequestForConfig();
                            serverCheckInProgress = false;

                            onServerCheckDone();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d("was not loaded with versions request. Error: " + error.getMessage()
                        + " and time: " + error.getNetworkTimeMs());
                checkBaseServer(serverUrl);
            }
        }));
    }

    /**
     * Second probe for a URL whose versions call failed: a HEAD request to its host configuration
     * URL. If it answers, the URL is used with GET configuration and no later version checks; if
     * not, the fallback server may be tried.
     */
    private void checkBaseServer(final String baseUrl) {
        AppCore.getInstance().requestQueue.add(new HeadRequest(ServerUrls.getHostConfigurationUrl(baseUrl), new Response.Listener<Boolean>() {

            @Override
            public void onResponse(Boolean response) {
                Timber.d("base server [" + baseUrl + "] available and will be used");
                serverCheckInProgress = false;
                ServerUrls.serverPath = baseUrl;
                useGetForConfig = true;
                shouldCheckVersions = false;

                onServerCheckDone();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d("was not loaded with config request. KEY.FALLBACK_URL = "
                        + ServerUrls.getServerFallbackUrl() + " \nError: " + error.getMessage()
                        + " and time: " + error.getNetworkTimeMs());
                // The fallback is tried only when a fallback URL exists, the failed URL is the
                // primary one, and the two differ. Example: primary A, fallback B. A fails both
                // probes, so B is probed. If B also fails, baseUrl is B, so discovery ends here
                // instead of looping.
                if (!TextUtils.isEmpty(ServerUrls.getServerFallbackUrl())
                        && baseUrl.equals(ServerUrls.getServerUrl()) && !ServerUrls.getServerUrl().equals(ServerUrls.getServerFallbackUrl())) {
                    Timber.d("Will use fallback server, KEY.getConfigFallbackServerUrl() = "
                            + ServerUrls.getServerFallbackUrl());
                    checkServerDomain(ServerUrls.getServerFallbackUrl());
                } else {
                    onServerCheckError();
                }
            }
        }));
    }

    /**
     * The theme outcome is only logged; every outcome continues to the splash step.
     */
    private void onThemeStep(String stepResult) {
        Timber.d(stepResult);
        loadSplashScreen();
    }

    private void onSplashStep(String stepResult) {
        Timber.d(stepResult);

        proceedAfterSplash();
    }

    /**
     * Handles the positive action of each dialog on this screen. The spinner is shown first
     * because most branches start more work.
     */
    @Override
    public void onDialogAction(DialogFragment dialog) {
        dialog.dismiss();

        setLoadingVisible(true);
        if (dialog instanceof NoConnectionDialog) {
            // NEW_TASK opens Wi-Fi settings outside this task; returning triggers onStart, which
            // checks the connection again.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (dialog instanceof RestartDialog) {
            // Retry: refreshes the branding configuration and restarts the whole chain from the
            // pairing step.
            BrandingConfig.getInstance().refreshConfiguration();

            makePairingConfigurationRequest();
        } else if (dialog instanceof ExternalLinkDialog) {
            Intent myWebLink = new Intent(Intent.ACTION_VIEW);
            myWebLink.setData(Uri.parse(ServerUrls.getWebClientUrl()));
            startActivity(myWebLink);
            // Hands the user to the web client in a viewer activity and closes the splash.
            finish();
        } else if (dialog instanceof LoadingDialog) {
            LoadingDialog loadingDialog = (LoadingDialog) dialog;

            // configuration is non-null here because LoadingDialog is only shown from
            // processConfiguration. An empty or wrong password leaves shouldAskForPassword set, so
            // processConfiguration shows the prompt again.
            if (!TextUtils.isEmpty(loadingDialog.password) && AppCore.getInstance().configuration.passwordHash.equals(PasswordHasher.hash(loadingDialog.password))) {
                AppCore.getInstance().shouldAskForPassword = false;
            }

            processConfiguration(AppCore.getInstance().configuration);
        }
    }

    /**
     * Closing any of these dialogs without acting abandons startup: the configuration is refreshed
     * and onBackPressed cancels pending requests and leaves.
     */
    @Override
    public void onDialogClosed(DialogFragment dialog) {
        if (dialog instanceof NoConnectionDialog || dialog instanceof RestartDialog || dialog instanceof ExternalLinkDialog || dialog instanceof LoadingDialog) {
            AppCore.getInstance().refreshConfiguration();

            onBackPressed();
        }
    }

    @Override
    protected void dismissWifiDialog(boolean connected) {
        super.dismissWifiDialog(connected);

        // After a successful reconnect the connection is checked again, which can restart the
        // chain.
        if (connected) {
            checkConnection();
        }
    }

    /**
     * GONE also frees the bar's layout space. The null check covers calls before onCreate assigns
     * the bar.
     */
    public void setLoadingVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentById(R.id.rw_splash_advertisement_placeholder);
        // Leaving while the advertisement is showing refreshes the configuration first.
        if (fragment != null && fragment instanceof AdvertisementFragment) {
            AppCore.getInstance().refreshConfiguration();
        }

        // The same five tags as in onDestroy are cancelled, so those steps do not continue after
        // leaving.
        AppCore.getInstance().cancelRequests(VersionsRequest.class.getSimpleName());
        AppCore.getInstance().cancelRequests(ConfigurationRequest.class.getSimpleName());
        AppCore.getInstance().cancelRequests(BrandedConfigurationRequest.class.getSimpleName());
        AppCore.getInstance().cancelRequests(LanguageUpdateRequest.class.getSimpleName());
        AppCore.getInstance().cancelRequests(ThemeRequest.class.getSimpleName());
        super.onBackPressed();
    }
}

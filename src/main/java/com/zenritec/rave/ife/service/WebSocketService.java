package com.zenritec.rave.ife.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axinom.axdroid.library.util.RandomUtils;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.application.BrandingConfig;
import com.zenritec.rave.ife.log.LogCategory;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.rave.ife.request.ServerRequest;
import com.zenritec.rave.ife.models.Server;
import com.zenritec.rave.ife.models.StompMessage;
import com.zenritec.rave.ife.utils.StompParser;

import timber.log.Timber;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WebSocketService extends Service {

    private static final String TAG = WebSocketService.class.getSimpleName();

    public static final String ACTION_FLIGHT_INFO_CHANGED = TAG + ".action.flight.info.changed";
    public static final String ACTION_PA_STATE_CHANGED = TAG + ".action.pa.state.changed";
    public static final String ACTION_DECOMPRESSION_STATE_CHANGED = TAG + ".action.decompression.state.changed";
    public static final String ACTION_SERVICE_STATUS_CHANGED = TAG + ".action.service.status.changed";
    public static final String ACTION_CHECK_SERVICE_STATUS = TAG + ".action.check.service.status";
    public static final String ACTION_DEACTIVATION_MESSAGE_RECEIVED = TAG + ".action.deactivation.message.received";
    public static final String EXTRA_ANIMATE = TAG + ".extra.animate";
    public static final String EXTRA_TIME_TO_DESTINATION = TAG + ".extra.time.to.destination";
    public static final String EXTRA_DISTANCE_TO_DESTINATION = TAG + ".extra.distance.to.destination";
    public static final String EXTRA_CITY_PAIR_DISTANCE = TAG + ".extra.city.pair.distance";

    private static final String ACKNOWLEDGE_JSON_MESSAGE_FORMAT = "[\"SEND\\ndestination:/pa/receipt\\ncontent-type:application/json\\ncontent-length:%s\\n\\n{\\\"opaque_user_id\\\":\\\"%s\\\", \\\"time_ms_received\\\":%s}\\u0000\"]";
    private static final String SUBSCRIBE_OPERATION_FORMAT = "[\"SUBSCRIBE\\nid:%s\\ndestination:%s\\n\\n\\u0000\"]";
    private static final String UNSUBSCRIBE_OPERATION_FORMAT = "[\"UNSUBSCRIBE\\nid:%s\\n\\n\\u0000\"]";
    private static final String DISCONNECT_OPERATION = "[\"DISCONNECT\\n\\n\\u0000\"]";
    private static final String CONNECT_OPERATION_FORMAT = "[\"CONNECT\\naccept-version:1.0,1.1,1.2\\nheart-beat:25000,25000\\nhost:%s\\nlogin:%s\\npasscode:%s\\n\\n\\u0000\"]";
    private static final String DEACTIVATION_TOPIC = "/topic/deactivate";
    private static final String FLIGHT_INFO_TOPIC = "/topic/flightinfo";

    private static final Handler handler = new Handler();
    private LocalBinder binder;
    private String uniqueId;
    private WebSocket webSocket;
    private WebSocketListener webSocketListener;
    private WebSocketFactory webSocketFactory;
    private Runnable disconnectRunnable;
    private Runnable restoreRunnable;

    private Runnable restoreConnectionTask = new Runnable() {
        @Override
        public void run() {
            restoreConnection();
        }
    };

    private void showDeactivationMessage(int duration) {
        Timber.i(LogCategory.CONNECTION.getPrefix() + "deactivation message received with countdown of " + duration + " seconds");
        if (!AppCore.getInstance().deactivationReceived) {
            Timber.i(LogCategory.CONNECTION.getPrefix() + "deactivation message was not yet presented to user. Notification will be posted.");
            AppCore.getInstance().deactivationReceived = true;
            AppCore.getInstance().deactivationDurationMs = duration * 1000;
            Intent intent = new Intent(ACTION_DEACTIVATION_MESSAGE_RECEIVED);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    private void pushFlightInfoMessage(int timeToDestination, int distanceToDestination, int cityPairDistance) {
        Timber.d(LogCategory.CONNECTION.getPrefix() + "pushFlightInfoMessage timeToDestination[" + timeToDestination + "]  distanceToDestination[" + distanceToDestination + "] cityPairDistance[" + cityPairDistance + "]");
        Intent intent = new Intent(ACTION_FLIGHT_INFO_CHANGED);
        intent.putExtra(EXTRA_TIME_TO_DESTINATION, timeToDestination);
        intent.putExtra(EXTRA_DISTANCE_TO_DESTINATION, distanceToDestination);
        intent.putExtra(EXTRA_CITY_PAIR_DISTANCE, cityPairDistance);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void handleServerStatus(Server state, boolean forced) {
        Intent intent;
        Timber.i(LogCategory.CONNECTION.getPrefix() + "service status changed was forced: " + forced);

        if (state.isEntertainmentOn() != AppCore.getInstance().portalEnabled || forced) {
            Timber.i(LogCategory.CONNECTION.getPrefix() + "Entertainment changed from " + AppCore.getInstance().portalEnabled + " to " + state.isEntertainmentOn());
            AppCore.getInstance().portalEnabled = state.isEntertainmentOn();

            if (!AppCore.getInstance().portalEnabled) {
                Timber.i(LogCategory.CONNECTION.getPrefix() + "service is not available message received. We need to restart app and send user home page with repeat dialog.");
                intent = new Intent(ACTION_SERVICE_STATUS_CHANGED);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }

        if (state.decompression != null && (state.decompression != ConnectionGuard.getInstance().isDecompressionActive() || forced)) {
            Timber.i(LogCategory.CONNECTION.getPrefix() + "DECOMPRESSION status changed from " + ConnectionGuard.getInstance().isDecompressionActive() + " to " + state.decompression);
            ConnectionGuard.getInstance().setDecompressionOn(state.decompression);

            if (AppCore.getInstance().portalEnabled) {
                Timber.i(LogCategory.CONNECTION.getPrefix() + "DECOMPRESSION status changed with " + ConnectionGuard.getInstance().isDecompressionActive());
                intent = new Intent(ACTION_DECOMPRESSION_STATE_CHANGED);
                intent.putExtra(EXTRA_ANIMATE, !forced);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }

        if (state.pa_interrupt != null) {
            Timber.i(LogCategory.CONNECTION.getPrefix() + "PA status changed from " + ConnectionGuard.getInstance().isPaInterruptOn() + " to " + state.pa_interrupt);

            if (state.pa_interrupt && !ConnectionGuard.getInstance().isPaInterruptOn() && !forced) {

                String messageAcknowledge = buildAcknowledgeMessage();

                Timber.d(LogCategory.CONNECTION.getPrefix() + "acknowledge: " + messageAcknowledge);
                webSocket.sendText(messageAcknowledge);
            }
            if (ConnectionGuard.getInstance().updatePaInterrupt(state.pa_interrupt) || forced) {
                if (AppCore.getInstance().portalEnabled) {
                    Timber.i(LogCategory.CONNECTION.getPrefix() + "PA status changed with " + ConnectionGuard.getInstance().isPaInterruptOn());

                    intent = new Intent(ACTION_PA_STATE_CHANGED);
                    intent.putExtra(EXTRA_ANIMATE, !forced);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        }

        if (state.pa_zones != null) {
            boolean oldZonesValue = ConnectionGuard.getInstance().isPaZoneActive();

            if (ConnectionGuard.getInstance().updatePaZones(state.pa_zones)) {
                Timber.i(LogCategory.CONNECTION.getPrefix() + "PA zones status changed from " + oldZonesValue + " to " + ConnectionGuard.getInstance().isPaZoneActive());
                intent = new Intent(ACTION_PA_STATE_CHANGED);
                intent.putExtra(EXTRA_ANIMATE, !forced);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    private void restoreConnection() {
        Timber.d(LogCategory.CONNECTION.getPrefix() + "trying to restore connection after 1 min delay");

        if (webSocket == null || !webSocket.isOpen()) {
            connectWebSocket();
        }
    }

    private void resetRestoreTimer() {
        if (restoreRunnable != null) {
            handler.removeCallbacks(restoreRunnable);
            handler.postDelayed(restoreRunnable, 61000L);
        }
    }

    private static String buildAcknowledgeMessage() {
        long timeReceived = System.currentTimeMillis();
        String opaqueUserId = AppCore.getInstance().getOpaqueUserId();

        // 42 is the length of the JSON body without the user id and the timestamp
        String messageAcknowledge = String.format(ACKNOWLEDGE_JSON_MESSAGE_FORMAT,
                String.valueOf(opaqueUserId).length() + String.valueOf(timeReceived).length() + 42,
                opaqueUserId,
                timeReceived
        );

        Timber.d(LogCategory.CONNECTION.getPrefix() + "buildAcknowledgeMessage, message = " + messageAcknowledge);
        return messageAcknowledge;
    }

    private void requestServerStatus() {

        String url = null;

        try {
            url = AppCore.getInstance().configuration.getServiceStatusUrl();
        } catch (NullPointerException ignored) {
        }

        if (!TextUtils.isEmpty(url)) {
            ServerRequest queryServiceStatusRequest = new ServerRequest(url, new Response.Listener<Server>() {
                @Override
                public void onResponse(Server response) {
                    Timber.d(LogCategory.CONNECTION.getPrefix() + "ServerStatusRequest with status: " + response.status.name() + " and pa status: " + response.pa_interrupt + " and pa status: " + response.decompression + " and pa zones: " + response.pa_zones);
                    handleServerStatus(response, true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.d(LogCategory.CONNECTION.getPrefix() + "ServerStatusRequest error: " + error.getMessage());
                }
            });
            AppCore.getInstance().requestQueue.add(queryServiceStatusRequest);
        }
    }

    private void connectWebSocket() {
        uniqueId = RandomUtils.randomString(8);
        String webSocketUrl = ServerUrls.getWebSocketUrl(RandomUtils.randomServerId(), uniqueId);
        Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket URL: " + webSocketUrl);

        try {
            webSocket = webSocketFactory.createSocket(webSocketUrl, 5000);
            webSocket.addListener(webSocketListener);
        } catch (IOException e) {
            e.printStackTrace();

            Timber.d(e, LogCategory.CONNECTION.getPrefix() + "Wev socket connection failed.");
            // No socket to connect: the attempt is made again after a minute.
            handler.postDelayed(restoreConnectionTask, 60000L);
            return;
        }

        restoreRunnable = new Runnable() {
            @Override
            public void run() {
                restoreConnection();
            }
        };

        Timber.d(LogCategory.CONNECTION.getPrefix() + "service web socket connecting, mUnique = " + uniqueId);
        webSocket.connectAsynchronously();
    }

    private void disconnectWebSocket() {
        Timber.d(LogCategory.CONNECTION.getPrefix() + "service web socket disconnecting, mUnique = " + uniqueId);

        if (webSocket != null && webSocket.isOpen()) {
            webSocket.sendText(String.format(UNSUBSCRIBE_OPERATION_FORMAT, uniqueId + "-1"));
            webSocket.sendText(String.format(UNSUBSCRIBE_OPERATION_FORMAT, uniqueId + "-2"));
            webSocket.sendText(String.format(UNSUBSCRIBE_OPERATION_FORMAT, uniqueId + "-4"));

            if (AppCore.getInstance().flightInfoEnabled) {
                webSocket.sendText(String.format(UNSUBSCRIBE_OPERATION_FORMAT, uniqueId + "-3"));
            }
            webSocket.sendText(DISCONNECT_OPERATION);

            disconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    webSocket.disconnect();
                }
            };

            if (restoreRunnable != null) {
                handler.removeCallbacks(restoreRunnable);
            }
            restoreRunnable = null;

            handler.postDelayed(disconnectRunnable, 200);
        } else if (webSocket != null) {
            // Still connecting: the socket no longer reports to this service.
            webSocket.removeListener(webSocketListener);
            webSocket.disconnect();
        }
    }

    public String getDeactivationTopic() {
        return AppCore.getInstance().configuration != null && !TextUtils.isEmpty(AppCore.getInstance().configuration.deactivationTopic)
                ? AppCore.getInstance().configuration.deactivationTopic : DEACTIVATION_TOPIC;
    }

    public String getFlightInfoTopic() {
        return AppCore.getInstance().configuration != null && !TextUtils.isEmpty(AppCore.getInstance().configuration.flightInfoTopic)
                ? AppCore.getInstance().configuration.flightInfoTopic : FLIGHT_INFO_TOPIC;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d(LogCategory.CONNECTION.getPrefix() + "service onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket service has created");

        binder = new LocalBinder();
        webSocketFactory = new WebSocketFactory().setConnectionTimeout(5000);
        webSocketListener = new WebSocketListener();

        if (AppCore.getInstance().updateOnlineState(getApplicationContext())) {
            requestServerStatus();

            if (webSocket == null || !webSocket.isOpen()) {
                connectWebSocket();
            }
        } else {
            Timber.w(LogCategory.CONNECTION.getPrefix() + "No internet connection. Service will be stopped.");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket service will be destroyed soon");

        disconnectWebSocket();
        handler.removeCallbacks(restoreConnectionTask);

        if (restoreRunnable != null) {
            handler.removeCallbacks(restoreRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Timber.d(LogCategory.CONNECTION.getPrefix() + "service onRebind");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket service start called");

        if (AppCore.getInstance().updateOnlineState(getApplicationContext())) {
            if (intent != null && ACTION_CHECK_SERVICE_STATUS.equals(intent.getAction())) {
                requestServerStatus();
            }

            if (webSocket == null || !webSocket.isOpen()) {
                connectWebSocket();
            }
        } else {
            Timber.w(LogCategory.CONNECTION.getPrefix() + "No internet connection. Service will be stopped.");
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Timber.d(LogCategory.CONNECTION.getPrefix() + "web socket service has to be stopped, because application was killed by the user or system");
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d(LogCategory.CONNECTION.getPrefix() + "service onUnbind");
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {

        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    private class WebSocketListener extends WebSocketAdapter {

        @Override
        public void onTextMessage(WebSocket websocket, String text) {
            resetRestoreTimer();

            Timber.d(LogCategory.CONNECTION.getPrefix() + "onTextMessage called with message:\n" + text);

            // skip single-character frames and close frames
            if (text.length() == 1 || (!TextUtils.isEmpty(text) && text.startsWith("c["))) {
                return;
            }

            StompMessage message = StompParser.parse(text);

            if ("MESSAGE".equals(message.command) && message.body != null) {

                if (ConnectionGuard.getInstance().getPaTopic().equals(message.destination)) {
                    handleServerStatus(message.body, false);

                } else if (ConnectionGuard.getInstance().getPaZoneTopic().equals(message.destination)) {
                    handleServerStatus(message.body, false);

                } else if (getDeactivationTopic().equals(message.destination)) {
                    showDeactivationMessage(message.body.duration);

                } else if (getFlightInfoTopic().equals(message.destination)) {
                    pushFlightInfoMessage(message.body.timeToDestination,
                            message.body.distanceToDestination,
                            message.body.cityPairDistance
                    );
                } else if (ConnectionGuard.getInstance().getStatusTopic().equals(message.destination)) {
                    handleServerStatus(message.body, false);
                }

            }
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) {
            exception.fillInStackTrace();
            // The connection could not be opened: it is tried again after a minute.
            handler.postDelayed(restoreConnectionTask, 60000L);
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            Timber.d(LogCategory.CONNECTION.getPrefix() + "ws onConnected");

            if (webSocket.isOpen()) {

                Timber.d(LogCategory.CONNECTION.getPrefix() + "ws connected and opened with unique[" + uniqueId + "] and clientId[" + BrandingConfig.getInstance().getClientId() + "]");

                String paTopic;

                if (TextUtils.isEmpty(ConnectionGuard.getInstance().getPaZoneTopic())) {
                    paTopic = ConnectionGuard.getInstance().getPaTopic();
                } else {
                    paTopic = ConnectionGuard.getInstance().getPaZoneTopic();
                }

                Timber.d(LogCategory.CONNECTION.getPrefix() + "pa topic: " + paTopic);

                // STOMP takes frames only after CONNECT.
                webSocket.sendText(String.format(CONNECT_OPERATION_FORMAT, ServerUrls.serverPath, BrandingConfig.getInstance().getClientId(), BrandingConfig.getInstance().getClientId()));
                webSocket.sendText(String.format(SUBSCRIBE_OPERATION_FORMAT, uniqueId + "-1", paTopic));
                webSocket.sendText(String.format(SUBSCRIBE_OPERATION_FORMAT, uniqueId + "-2", getDeactivationTopic()));
                webSocket.sendText(String.format(SUBSCRIBE_OPERATION_FORMAT, uniqueId + "-4", ConnectionGuard.getInstance().getStatusTopic()));

                if (AppCore.getInstance().flightInfoEnabled) {
                    webSocket.sendText(String.format(SUBSCRIBE_OPERATION_FORMAT, uniqueId + "-3", getFlightInfoTopic()));
                }

                resetRestoreTimer();
            }
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) {
            resetRestoreTimer();
            Timber.d(LogCategory.CONNECTION.getPrefix() + "ws onBinaryMessage called with message:\n" + Arrays.toString(binary));
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException exception) {
            exception.fillInStackTrace();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            if (closedByServer && serverCloseFrame != null) {
                Timber.d(LogCategory.CONNECTION.getPrefix() + "ws onDisconnected(code[" + serverCloseFrame.getCloseCode() + "] " +
                        "and reason[" + serverCloseFrame.getCloseReason() + "])");
            }

            if (disconnectRunnable != null) {
                handler.removeCallbacks(disconnectRunnable);
                disconnectRunnable = null;
            }

            if (webSocket != null) {
                webSocket.removeListener(webSocketListener);
                webSocket = null;
            }
            stopSelf();
        }
    }
}

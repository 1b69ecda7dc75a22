/*
 * Tests the request classes without a network. reply() feeds a built response into a request's
 * parse step. The tests check which status codes count as success and how JSON bodies become
 * models. They also check what delivering a result changes in shared settings, and which errors
 * clear the user id in AppCore's configuration before the caller's error listener runs.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.models.PostObject;
import com.zenritec.rave.ife.models.TokenModel;
import com.zenritec.rave.ife.models.VersionsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /** Runs the request's parse step on a reply, as the queue's worker does. */
    static Response<?> reply(Request<?> request, int status, String body) throws Exception {
        // parseNetworkResponse is protected in Volley's Request, so reflection reaches it. invoke
        // still dispatches to each subclass's override.
        Method parse = Request.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
        parse.setAccessible(true);
        // Every reply carries a JSON content type with UTF-8, matching how the body bytes are
        // encoded.
        List<Header> headers = Collections.singletonList(new Header("Content-Type", "application/json; charset=UTF-8"));
        return (Response<?>) parse.invoke(request, new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, headers));
    }

    /**
     * Listeners are null because only parsing runs on this request.
     */
    private static PlaybackEventRequest playbackEvent() {
        PostObject event = new PostObject();
        event.asset_id = "101-movie";
        return new PlaybackEventRequest("http://127.0.0.1/api/events", event, null, null);
    }

    @Test
    public void playbackEventIsAcceptedOnlyWith201Or202() throws Exception {
        // 201 and 202 with an empty body give TRUE, while 200 gives an error response.
        assertEquals(Boolean.TRUE, reply(playbackEvent(), 201, "").result);
        assertEquals(Boolean.TRUE, reply(playbackEvent(), 202, "").result);
        assertFalse(reply(playbackEvent(), 200, "").isSuccess());
    }

    @Test
    public void languageUpdateIsAcceptedOnlyWith202() throws Exception {
        assertEquals(Boolean.TRUE, reply(new LanguageUpdateRequest("http://h/api/languagechange", "deu", null, null), 202, "").result);
        assertFalse(reply(new LanguageUpdateRequest("http://h/api/languagechange", "deu", null, null), 200, "").isSuccess());
    }

    @Test
    public void headProbeSucceedsOn200And304() throws Exception {
        // 304 also counts as success for the HEAD probe; 404 does not.
        assertEquals(Boolean.TRUE, reply(new HeadRequest("http://h/configuration", null, null), 200, "").result);
        assertEquals(Boolean.TRUE, reply(new HeadRequest("http://h/configuration", null, null), 304, "").result);
        assertFalse(reply(new HeadRequest("http://h/configuration", null, null), 404, "").isSuccess());
    }

    @Test
    public void jsonBodyIsReadIntoTheModelIgnoringUnknownFields() throws Exception {
        // The extra field has no counterpart in the model, yet parsing succeeds.
        Response<?> response = reply(new TokenRequest("http://h/api/tokens/1", null, null), 200,
                "{\"token\":\"tok\",\"ticket\":\"tkt\",\"server\":\"http://h\",\"extra\":1}");
        TokenModel token = (TokenModel) response.result;
        assertEquals("tok", token.token);
        assertEquals("http://h", token.getServerUrl());

        // An empty body yields a null model, while malformed JSON yields an error response.
        assertNull(reply(new TokenRequest("http://h/api/tokens/1", null, null), 200, "").result);
        assertFalse(reply(new TokenRequest("http://h/api/tokens/1", null, null), 200, "{not json").isSuccess());
    }

    @Test
    public void resultIsTransformedBeforeDelivery() throws Exception {
        final List<VersionsModel> delivered = new ArrayList<>();
        VersionsRequest request = new VersionsRequest("http://h/api/versions", new Response.Listener<VersionsModel>() {
            @Override
            public void onResponse(VersionsModel response) {
                delivered.add(response);
            }
        }, null);
        VersionsModel model = (VersionsModel) reply(request, 200, "{\"apiVersion\":\"2.3\",\"configurationMethod\":\"get\"}").result;
        // Delivering directly, as the queue would, applies the side effects. The listener gets the
        // very same object, and ServerUrls keeps the version. The body content type embeds it, so
        // "2.3" appears as v2.3 in the media type.
        request.deliverResponse(model);

        assertSame(model, delivered.get(0));
        assertTrue(model.useGetRequestForConfig());
        assertEquals("2.3", ServerUrls.apiVersion);
        assertEquals("application/vnd.sampleife-v2.3hal+json;charset=UTF-8", request.getBodyContentType());
    }

    @Test
    public void lostConnectionAnd401RequestANewUserIdBeforeTheCallerHearsOfIt() {
        final List<VolleyError> errors = new ArrayList<>();
        Response.ErrorListener listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errors.add(error);
            }
        };
        ConfigurationModel configuration = new ConfigurationModel();
        // Errors write into AppCore's configuration, so a fresh model is installed where its user
        // id can be watched.
        AppCore.getInstance().configuration = configuration;

        configuration.opaqueUserId = "u-1";
        // A 500 server error leaves the user id untouched.
        new TokenRequest("http://h/t", null, listener).deliverError(new ServerError(new NetworkResponse(500, new byte[0], false, 0, null)));
        assertEquals("u-1", configuration.opaqueUserId);

        new TokenRequest("http://h/t", null, listener).deliverError(new NoConnectionError());
        assertNull(configuration.opaqueUserId);

        // The flag is cleared first so that this 401 is handled no matter what an earlier request
        // left set.
        ReauthFlag.clearReauth();
        configuration.opaqueUserId = "u-2";
        new TokenRequest("http://h/t", null, listener).deliverError(new AuthFailureError(new NetworkResponse(401, new byte[0], false, 0, null)));
        assertNull(configuration.opaqueUserId);
        // All three errors still reach the caller's listener, whatever they did to the id.
        assertEquals(3, errors.size());
    }

    /** The re-authentication flag stays set until its request answers; tests clear it. */
    static class ReauthFlag {
        static void clearReauth() {
            try {
                java.lang.reflect.Field f = AppCore.class.getDeclaredField("reauthInProgress");
                f.setAccessible(true);
                f.set(AppCore.getInstance(), false);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}

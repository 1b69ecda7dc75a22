/*
 * Sends a media-server call through Volley and reads its JSON answer into a model with one shared
 * Jackson mapper. Parsing runs in parseNetworkResponse on Volley's network thread. At delivery the
 * value passes through transformResult, which subclasses override to act on it, before it reaches
 * the caller's listener. Every call carries the default headers and a content type that names the
 * API version current when the body is sent.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.utils.HttpHeaders;

import timber.log.Timber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A call to the media server whose JSON answer is read into a model of the given class. Errors
 * first reach AppCore, which re-authenticates after a lost connection or an HTTP 401, and then the
 * caller's error listener.
 */
public abstract class ApiRequest<T> extends Request<T> {

    /**
     * One mapper serves all subclasses and threads. The static block configures it once, before
     * first use, and nothing changes it afterwards.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Unknown fields are ignored and comments are allowed. An empty string for an object field
        // reads as null, untyped arrays become lists, and a one-element array is accepted where a
        // single value is expected.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        mapper.configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
        mapper.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);
    }

    private final Class<T> resultClass;
    private final String body;
    private final Response.Listener<T> listener;
    protected boolean useLegacyEndpoint;

    /**
     * A GET without a body.
     */
    public ApiRequest(String url, Class<T> resultClass, Response.Listener<T> listener, Response.ErrorListener error) {
        this(Method.GET, url, null, resultClass, listener, error);
    }

    /**
     * The error listener is wrapped by a static helper because super needs it before any field
     * exists. The caller's listener may be null.
     */
    public ApiRequest(int method, String url, String body, Class<T> resultClass, Response.Listener<T> listener, Response.ErrorListener error) {
        super(method, url, reportingTo(error));
        this.resultClass = resultClass;
        this.body = body;
        this.listener = listener;
    }

    private static Response.ErrorListener reportingTo(final Response.ErrorListener error) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                AppCore.getInstance().handleRequestError(e);
                if (error != null) {
                    error.onErrorResponse(e);
                }
            }
        };
    }

    /**
     * Hook for subclasses to adjust the parsed result, which may be null, before delivery.
     */
    protected T transformResult(T result) {
        return result;
    }

    /**
     * An empty body gives a null result.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // An unsupported charset throws UnsupportedEncodingException, which is an IOException,
            // so it lands in the catch below together with Jackson's parse errors.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // A whitespace-only body also yields null, so listeners must accept a null result.
            T result = json.trim().isEmpty() ? null : mapper.readValue(json, resultClass);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            Timber.d(e, "Error in parsing response: " + e);
            return Response.error(new VolleyError("Error in parsing response: " + e.getMessage()));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // transformResult runs here rather than during parsing, so VersionsRequest changes the API
        // version only at delivery.
        T result = transformResult(response);
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return HttpHeaders.getDefaultHeaders();
    }

    @Override
    public String getBodyContentType() {
        // With an apiVersion of "3", this gives
        // application/vnd.sampleife-v3hal+json;charset=UTF-8.
        return String.format("application/vnd.sampleife-v%shal+json;charset=UTF-8", ServerUrls.apiVersion);
    }

    @Override
    public byte[] getBody() {
        // A null body, as from the GET constructor, sends no body. The bytes are UTF-8 to match
        // the declared charset.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }
}

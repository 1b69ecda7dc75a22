package com.zenritec.rave.ife.request;

import com.a.a.j;
import com.a.a.n;
import com.a.a.p;
import com.a.a.u;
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
public abstract class ApiRequest<T> extends n<T> {

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        mapper.configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
        mapper.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);
    }

    private final Class<T> resultClass;
    private final String body;
    private final p.b<T> listener;
    protected boolean useLegacyEndpoint;

    /**
     * A GET without a body.
     */
    public ApiRequest(String url, Class<T> resultClass, p.b<T> listener, p.a_2 error) {
        this(0, url, null, resultClass, listener, error);
    }

    public ApiRequest(int method, String url, String body, Class<T> resultClass, p.b<T> listener, p.a_2 error) {
        super(method, url, reportingTo(error));
        this.resultClass = resultClass;
        this.body = body;
        this.listener = listener;
    }

    private static p.a_2 reportingTo(final p.a_2 error) {
        return new p.a_2() {
            @Override
            public void a(u e) {
                AppCore.getInstance().handleRequestError(e);
                if (error != null) {
                    error.a(e);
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
    protected p<T> a(j response) {
        try {
            String json = new String(response.b, com.a.a.a.e.a(response.c));
            T result = json.trim().isEmpty() ? null : mapper.readValue(json, resultClass);
            return p.a(result, com.a.a.a.e.a(response));
        } catch (IOException e) {
            Timber.d(e, "Error in parsing response: " + e);
            return p.a(new u("Error in parsing response: " + e.getMessage()));
        }
    }

    @Override
    protected void b(T response) {
        T result = transformResult(response);
        if (listener != null) {
            listener.a(result);
        }
    }

    @Override
    public Map<String, String> k() {
        return HttpHeaders.getDefaultHeaders();
    }

    @Override
    public String r() {
        return String.format("application/vnd.sampleife-v%shal+json;charset=UTF-8", ServerUrls.apiVersion);
    }

    @Override
    public byte[] s() {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }
}

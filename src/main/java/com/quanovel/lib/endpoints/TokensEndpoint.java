package com.quanovel.lib.endpoints;

import com.quanovel.lib.TestFlight;
import com.quanovel.lib.core.networking.HttpRequest;
import com.quanovel.lib.core.networking.IEndpoint;
import com.quanovel.lib.core.networking.encoding.DecoderFormatException;
import com.quanovel.lib.core.networking.encoding.IParameterDecoder;
import com.quanovel.lib.core.networking.encoding.IParameterEncoder;
import com.quanovel.lib.core.networking.encoding.MPParameterDecoder;
import com.quanovel.lib.core.networking.encoding.MPParameterEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;

/**
 * Networking abstraction for {@link TokensEndpoint#NAME}
 */
public class TokensEndpoint implements IEndpoint {
    /**
     * Endpoint-specific static fields
     */
    public static final String NAME = "tokens";
    /**
     * Appended directly to mHost, so the host needs no trailing slash. HttpRequest puts the
     * scheme in front.
     */
    private static final String RELATIVE_PATH = "/flightdeck/1.0/tokens.mpack";

    /**
     * HTTP Headers to send when calling this endpoint
     */
    private static final Map<String, String> HEADERS = new HashMap<String, String>();
    static {
        // Declares MessagePack, matching the MP encoder used for the body.
        HEADERS.put("Content-Type", "application/x-msgpack");
    }

    /**
     * Instance Fields
     */
    private final String mHost;
    /**
     * Each endpoint builds its own encoder and decoder pair.
     */
    private final IParameterEncoder mEncoder;
    private final IParameterDecoder mDecoder;

    /**
     * The host is stored as given; request URLs are formed as host plus RELATIVE_PATH.
     */
    public TokensEndpoint(String host) {
        this.mHost = host;
        this.mEncoder = new MPParameterEncoder();
        this.mDecoder = new MPParameterDecoder();
    }
    
    /***
     * Generates an {@link HttpRequest} object for the {@link TokensEndpoint#NAME}
     * 
     * @param deviceInfo
     * 
     *            A {@link Map} describing the reporting device's information. For
     *            example, the Android API level, device manufacturer, and device
     *            model.
     * 
     * @param bundleInfo
     * 
     *            A {@link Map} describing the information about the device's
     *            bundle information, such as the application version/build number.
     * 
     * @param events
     * 
     *            Not used by this endpoint.
     * 
     * @return An {@link HttpRequest} for the server at {@link TokensEndpoint#NAME}
     * 
     * @see HttpRequest
     */
    @Override
    public HttpRequest generateRequest(Map<String, Object> deviceInfo, Map<String, Object> bundleInfo, Map<String, Object> events) {
        /**
         * Generate our request's parameter Map<String, Object> and then encode it to a
         * HttpEntity
         */
        Map<String, Object> params = new TreeMap<String, Object>();
        // Sorted keys give a fixed encoded order: application_token, bundle_info, device_info. The
        // events argument is never read here, so it may be null.
        params.put("device_info", deviceInfo);
        params.put("bundle_info", bundleInfo);

        // Add the rest of the fields from TestFlight
        /** the Unique identifier for the App Token */
        params.put("application_token", TestFlight.getAppToken());

        /** Generate the HttpEntity */
        HttpEntity encodedParams = mEncoder.encode(params);

        /** Create and return our request */
        return HttpRequest.createPost(mHost + RELATIVE_PATH, HEADERS, encodedParams);
    }

    /**
     * Returns a {@link Map<String, Object>} containing the decoded
     * {@link HttpEntity}
     * 
     * @param entity The {@link HttpEntity} to decode
     * @return A {@link Map<String, Object>} containing the decoded
     *         {@link HttpEntity}
     * @throws DecoderFormatException If the Decoding object encounters an unrecognized
     *             or illegal format
     */
    @Override
    public Map<String, Object> parseResponse(HttpEntity entity) throws DecoderFormatException {
        // Decodes with the same MessagePack format the request uses.
        return mDecoder.decode(entity);
    }

}

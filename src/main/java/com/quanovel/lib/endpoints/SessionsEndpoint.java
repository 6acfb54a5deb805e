package com.quanovel.lib.endpoints;

import com.quanovel.lib.Constants;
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
 * <h1>{@link SessionsEndpoint}</h1> Networking specification for session HTTP
 * posts.
 * 
 * @see IParameterDecoder
 * @see IParameterEncoder
 */
public class SessionsEndpoint implements IEndpoint {

    /**
     * Static Fields
     */
    public static final String NAME = "sessions";
    /**
     * Appended directly to mHost, so the host should have no trailing slash, or the URL gets a
     * doubled slash. HttpRequest puts the scheme in front.
     */
    private static final String RELATIVE_PATH = "/flightdeck/1.0/sessions.mpack";
    /**
     * One static map is handed to every request this endpoint builds, so any change to it shows up
     * in all later requests.
     */
    private static final Map<String, String> HEADERS = new HashMap<String, String>();
    static {
        // Declares MessagePack, matching the MP encoder that builds the request body.
        HEADERS.put("Content-Type", "application/x-msgpack");
    }

    /**
     * Instance fields
     */
    private final String mHost;
    /**
     * Each endpoint builds its own encoder and decoder pair in the constructor.
     */
    private final IParameterEncoder mEncoder;
    private final IParameterDecoder mDecoder;

    /**
     * Initializes a {@link SessionsEndpoint} to make calls to the specified host
     * 
     * @param host The host to target with this Endpoint
     */
    public SessionsEndpoint(String host) {
        this.mHost = host;
        this.mEncoder = new MPParameterEncoder();
        this.mDecoder = new MPParameterDecoder();
    }

    /***
     * Generates an {@link HttpRequest} object for the {@link SessionsEndpoint#NAME}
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
     *            A {@link Map} containing the related information about events that
     *            may be reported for that session.
     * 
     * @return An {@link HttpRequest} intended to be used exclusively for sending
     *         session information to the server at {@link SessionsEndpoint#NAME}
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
        // A TreeMap keeps keys sorted, so the body is always encoded as application_token,
        // bundle_info, device_info, events, sdk_version. A null key is rejected, but null values
        // are kept.
        params.put("device_info", deviceInfo);
        params.put("bundle_info", bundleInfo);

        // Add the rest of the fields from TestFlight
        /** the Unique identifier for the App Token */
        params.put("application_token", TestFlight.getAppToken());
        /** the SDK Version */
        params.put("sdk_version", Constants.VERSION);

        /** Add events if they exist */
        if (events.containsKey("events")) {
            // Only the "events" entry of the events map is sent; other keys are ignored. The
            // events map must not be null, or containsKey throws.
            params.put("events", events.get("events"));
        }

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
        // The decoder is the MessagePack counterpart of the encoder, so responses are read in the
        // same format the request declared.
        return mDecoder.decode(entity);
    }
}

/*
 * Builds OAuth 1.0a HMAC-SHA1 signed Authorization headers and sends the request-token and
 * access-token POSTs, handing each response body to a caller's callback. requestToken and
 * accessToken build the URL from getTwitterUrl and gather request parameters into a sorted map.
 * getOAuth1aHeader adds the oauth_* values to that map, builds the signature base string, signs it
 * with a key made from the two secrets, and renders the header. send then runs the request on an
 * HttpAsyncTask. The four credential fields set by the constructor are the only state, and they
 * are read on every signing.
 */
package com.zalvovan.twitter;

import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterNetwork {

    private static final String TAG = TwitterNetwork.class.getSimpleName();

    private static final String TWITTER_URL = "https://api.twitter.com";
    private static final String REQUEST_TOKEN_PATH = "/oauth/request_token";
    private static final String ACCESS_TOKEN_PATH = "/oauth/access_token";

    // authorization parameters and final values
    public static final String PARAM_CALLBACK = "oauth_callback";
    public static final String PARAM_CONSUMER_KEY = "oauth_consumer_key";
    public static final String PARAM_NONCE = "oauth_nonce";
    public static final String PARAM_SIGNATURE = "oauth_signature";
    public static final String PARAM_SIGNATURE_METHOD = "oauth_signature_method";
    public static final String PARAM_TIMESTAMP = "oauth_timestamp";
    public static final String PARAM_TOKEN = "oauth_token";
    public static final String PARAM_TOKEN_SECRET = "oauth_token_secret";
    public static final String PARAM_VERSION = "oauth_version";
    public static final String PARAM_VERIFIER = "oauth_verifier";
    private static final String SIGNATURE_METHOD_VALUE = "HMAC-SHA1";
    private static final String VERSION_VALUE = "1.0";

    public static final String PARAM_SCREEN_NAME = "screen_name";
    public static final String PARAM_USER_ID = "user_id";

    /**
     * Credentials used in signing. consumerKey goes into every header, and the two secrets form
     * the HMAC key. authToken is added only when non-empty. A null secret percent-encodes to an
     * empty string, so the key is "secret&" before any token secret exists.
     */
    private String consumerKey;
    private String consumerSecret;
    private String authToken;
    private String authTokenSecret;

    public static final String DATA_KEY_TOKEN = "authToken";
    public static final String DATA_KEY_TOKEN_SECRET = "authTokenSecret";
    public static final String DATA_KEY_USER_ID = "userId";

    TwitterNetwork(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        Log.d(TAG, "info : " + consumerKey + "," + token);
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        authToken = token;
        authTokenSecret = tokenSecret;
    }

    /** Twitter's address: the setting twitterUrl of res/xml/nmconfiguration.xml, else TWITTER_URL. */
    static String getTwitterUrl() {
        return ConfigurationImpl.getInstance().getValue("twitterUrl", TWITTER_URL);
    }

    /**
     * Receives the HTTP Result and raw response body passed on by send; it is invoked only when a
     * non-null callback was given.
     */
    public interface TwitterNetworkCallback {
        public void onReceived(Result result, String body);
    }

    /**
     * First OAuth step: POSTs to the request-token path with oauth_callback from getCallback
     * signed into the header and no body parameters. It always returns true; the actual outcome
     * arrives later through the callback.
     */
    public boolean requestToken(final TwitterNetworkCallback callback) {
        final String path = getTwitterUrl() + REQUEST_TOKEN_PATH;

        TreeMap<String, String> params = new TreeMap<String, String>();
        String header = getOAuth1aHeader(path, "POST", getCallback(), params);

        send(path, "POST", header, null, callback);

        return true;
    }

    /**
     * Second OAuth step: oauth_verifier is both signed (through params) and sent as the POST body,
     * while no callback parameter is used. It returns true at once, and the result comes
     * asynchronously.
     */
    public boolean accessToken(String verifierKey, final TwitterNetworkCallback callback) {
        final String path = getTwitterUrl() + ACCESS_TOKEN_PATH;

        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put(PARAM_VERIFIER, verifierKey);
        String header = getOAuth1aHeader(path, "POST", null, params);

        send(path, "POST", header, params, callback);

        return true;
    }

    /**
     * Sets the Authorization header and runs the request with postParam as the body (null for
     * none). The listener's result is forwarded to callback and dropped when callback is null.
     */
    private boolean send(String url, String method, String header, Map<String, String> postParam, final TwitterNetworkCallback callback) {
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, method);
        httpAsyncTask.addHeader("Authorization", header);
        Log.d(TAG, "header : " + header);

        httpAsyncTask.execute(postParam, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {
                if (callback != null) {
                    callback.onReceived(result, body);
                }
            }
        });

        return true;
    }

    /**
     * Returns a header value of the form OAuth k="v", k="v". Each call makes a new nonce (nanoTime
     * followed by a random long) and a timestamp in whole seconds, so a header must be built fresh
     * for every request.
     */
    private String getOAuth1aHeader(String url, String httpMethod, String callbackKey, Map<String, String> params) {
        URI uri = URI.create(url);

        // Query parameters already in the URL are decoded and signed together with params and the
        // oauth_* values. The TreeMap keeps keys sorted, which the normalized parameter string
        // requires.
        TreeMap<String, String> parameters = getQueryParams(uri.getRawQuery(), true);

        if (params != null) {
            parameters.putAll(params);
        }
        // add OAuth parameters
        if (callbackKey != null) {
            parameters.put(PARAM_CALLBACK, callbackKey);
        }
        parameters.put(PARAM_CONSUMER_KEY, consumerKey);
        SecureRandom rand = new SecureRandom();
        long random = Math.abs(rand.nextLong());
        String nonce = System.nanoTime() + String.valueOf(random);
        parameters.put(PARAM_NONCE, nonce);
        parameters.put(PARAM_SIGNATURE_METHOD, SIGNATURE_METHOD_VALUE);
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        parameters.put(PARAM_TIMESTAMP, timestamp);
        // The token goes into the signed set only when non-empty, and into the header likewise.
        if (!TextUtils.isEmpty(authToken)) {
            parameters.put(PARAM_TOKEN, authToken);
        }
        parameters.put(PARAM_VERSION, VERSION_VALUE);
        Log.d(TAG, "parameters : " + parameters);

        // Query and fragment are left out of the base URL, and a port only when it is the
        // scheme's default (none is given); query parameters are signed through the sorted map.
        String baseUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();

        // The base string is METHOD&encodedUrl&encodedParams, for example
        // "POST&https%3A%2F%2Fapi.twitter.com%2Foauth%2Frequest_token&oauth_callback%3D...". The
        // URL is encoded once here, and the parameters are encoded twice by getEncodedQueryParams.
        String signatureBase = httpMethod.toUpperCase(Locale.ENGLISH) + "&"
                + percentEncode(baseUrl) + "&"
                + getEncodedQueryParams(parameters);

        Log.d(TAG, "signatureBase : " + signatureBase);

        String signature = calculateSignature(signatureBase);
        Log.d(TAG, "signature : " + signature);

        // Header entries follow a fixed alphabetical order. appendParameter skips null values, so
        // oauth_callback appears only for requestToken, and each written entry ends with a comma.
        StringBuilder builder = new StringBuilder("OAuth");

        appendParameter(builder, PARAM_CALLBACK, callbackKey);
        appendParameter(builder, PARAM_CONSUMER_KEY, consumerKey);
        appendParameter(builder, PARAM_NONCE, nonce);

        // drop the trailing line break that Base64 encoding appends
        if (signature.endsWith("\n")) {
            appendParameter(builder, PARAM_SIGNATURE, signature.substring(0, signature.length() - 1));
        } else {
            appendParameter(builder, PARAM_SIGNATURE, signature);
        }
        appendParameter(builder, PARAM_SIGNATURE_METHOD, SIGNATURE_METHOD_VALUE);
        appendParameter(builder, PARAM_TIMESTAMP, timestamp);
        appendParameter(builder, PARAM_TOKEN, TextUtils.isEmpty(authToken) ? null : authToken);
        appendParameter(builder, PARAM_VERSION, VERSION_VALUE);
        Log.d(TAG, builder.toString());

        // The nonce is always appended, so at least one entry exists and the last character
        // removed here is that trailing comma.
        return builder.substring(0, builder.length() - 1);
    }

    private String getCallback() {
        String callback = "nm" + ConfigurationImpl.getInstance().getGameCode() + "://nmwebview/twittercallback";
        return callback;
    }

    /**
     * Computes HMAC-SHA1 over the UTF-8 bytes of the base string, keyed by getSigningKey, and
     * Base64-encodes it with DEFAULT flags. If the algorithm or key is rejected, it logs and
     * returns "", and the header then carries an empty oauth_signature.
     */
    private String calculateSignature(String baseString) {
        String signature;
        try {
            String keyString = getSigningKey();
            byte[] data = baseString.getBytes(StandardCharsets.UTF_8); // use a byte sequence instead of a String
            byte[] keyBytes = keyString.getBytes(StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HMAC-SHA1");
            Mac mac = Mac.getInstance("HMAC-SHA1");
            mac.init(secretKeySpec);
            byte[] rawHmac = mac.doFinal(data);
            signature = new String(Base64.encode(rawHmac, Base64.DEFAULT), StandardCharsets.UTF_8);

        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            signature = "";
            Log.e(TAG, "Failed to calculate signature : " + e);
        }

        return signature;
    }

    /**
     * The key is encodedConsumerSecret&encodedTokenSecret. For example, consumer secret "a b" with
     * a null token secret gives "a%20b&".
     */
    private String getSigningKey() {
        return percentEncode(consumerSecret) + "&"
                + percentEncode(authTokenSecret);
    }

    /**
     * Appends  key="value", with both parts percent-encoded; a null value adds nothing at all.
     */
    private void appendParameter(StringBuilder sb, String key, String value) {
        if (value != null) {
            sb.append(' ');
            sb.append(percentEncode(key));
            sb.append("=\"");
            sb.append(percentEncode(value));
            sb.append("\",");
        }
    }

    /**
     * Splits a raw query on '&' and then '='. For example, "a=1&b" gives {a=1, b=""}. Empty pieces
     * are skipped, and a piece such as "a=b=c" splits into three parts, so it is kept as a with an
     * empty value. When urlEncode is true, keys and values are URL-decoded.
     */
    private TreeMap<String, String> getQueryParams(String parameterString, boolean urlEncode) {
        TreeMap<String, String> parameters = new TreeMap<String, String>();

        if (parameterString == null) {
            return parameters;
        }
        String[] parameterArray = parameterString.split("&");
        for (String parameter : parameterArray) {
            String[] keyValueArray = parameter.split("=");
            if (keyValueArray.length == 2) {
                if (urlEncode) {
                    parameters.put(urlDecode(keyValueArray[0]), urlDecode(keyValueArray[1]));
                } else {
                    parameters.put(keyValueArray[0], keyValueArray[1]);
                }
            } else if (!TextUtils.isEmpty(keyValueArray[0])) {
                if (urlEncode) {
                    parameters.put(urlDecode(keyValueArray[0]), "");
                } else {
                    parameters.put(keyValueArray[0], "");
                }
            }
        }
        return parameters;
    }

    /**
     * The percent encoding method according to RFC 3986.
     * This encoding is used in conjunction with the OAuth1 signature making and verification.
     * There is a subtle difference between the RFC 3986 and the x-www-form-urlencoding as implemented
     * by the {@link java.net.URLEncoder} class * hence this special method is needed for the
     * percent encoding.
     *
     * @param s The String to be encoded according to RFC 3986
     * @return The percent encoded String
     */
    public static String percentEncode(String s) {
        if (s == null) {
            return "";
        }
        // Post-processes URLEncoder output into RFC 3986 form: '*' becomes %2A, '+' becomes %20,
        // and %7E goes back to '~'. For example, "a b*~" encodes to "a+b*%7E" and ends as
        // "a%20b%2A~".
        StringBuilder out = new StringBuilder();
        String encoded = urlEncode(s);
        int focus = 0;
        int length = encoded.length();
        while (focus < length) {
            char c = encoded.charAt(focus);
            if (c == '*') {
                out.append("%2A");
            } else if (c == '+') {
                out.append("%20");
            } else if (c == '%' && (focus + 2) < length
                    && encoded.charAt(focus + 1) == '7'
                    && encoded.charAt(focus + 2) == 'E') {
                out.append('~');
                focus += 2;
            } else {
                out.append(c);
            }
            focus++;
        }
        return out.toString();
    }

    private String getEncodedQueryParams(TreeMap<String, String> parameters) {
        int count = 0;
        int size = parameters.size();
        StringBuilder encodedParams = new StringBuilder();
        for (String name : parameters.keySet()) {
            encodedParams.append(percentEncode(percentEncode(name)));
            encodedParams.append("%3D");
            encodedParams.append(percentEncode(percentEncode(parameters.get(name))));
            // The separator goes only between entries, so an empty map yields "".
            if (++count < size) {
                encodedParams.append("%26");
            }
        }
        return encodedParams.toString();
    }

    /**
     * An {@link java.net.URLEncoder#encode(String, String)} wrapper that simply
     * changes the checked exception to a runtime exception.
     * <p/>
     * According to the {@link java.net.URLEncoder} JavaDoc this should never happen,
     * since Android and Java always support UTF-8
     *
     * @param s The string to be encoded
     * @return The encoded string
     */
    public static String urlEncode(String s) {
        // A null input yields "" instead of reaching URLEncoder, which is why percentEncode(null)
        // also ends up empty.
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * An {@link java.net.URLDecoder#decode(String, String)} wrapper that simply
     * changes the checked exception to a runtime exception.
     * <p/>
     * According to the {@link java.net.URLDecoder} JavaDoc this should never happen,
     * since Android and Java always support UTF-8
     *
     * @param s The string to be decoded
     * @return The decoded string
     */
    public static String urlDecode(String s) {
        // A null input yields "". A malformed escape such as a lone '%' makes URLDecoder throw
        // IllegalArgumentException, which propagates out of getQueryParams.
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}

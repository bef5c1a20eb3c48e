package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request (a sign-in service, not part of this project). It
 * reaches no server: the Graph's answer is computed from the access token (see AccessToken). GET
 * /me/ids_for_business lists the user's id in the app of the token; a token that is missing,
 * expired gets the Graph's OAuthException (code 190), any other path code 2500.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    /**
     * The parameters and method are ignored here, while the SDK sends both with the request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** Runs the request and hands its answer to the callback. */
    void complete() {
        GraphResponse response;
        try {
            response = answer();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    private GraphResponse answer() throws JSONException {
        if (accessToken == null || accessToken.isExpired()) {
            return error(190, "Error validating access token: Session has expired");
        }
        if (!"/me/ids_for_business".equals(graphPath)) {
            return error(2500, "Unknown path components: " + graphPath);
        }
        JSONObject id = new JSONObject().put("id", accessToken.getUserId()).put("app", new JSONObject().put("id", accessToken.getApplicationId()));
        return new GraphResponse(new JSONObject().put("data", new JSONArray().put(id)), null);
    }

    private static GraphResponse error(int code, String message) throws JSONException {
        return new GraphResponse(null, new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
    }
}

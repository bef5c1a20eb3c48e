package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's Graph answer (see GraphRequest): the answer's JSON, or its error. */
public final class GraphResponse {
    private final JSONObject jsonObject;
    private final JSONObject error;

    GraphResponse(JSONObject jsonObject, JSONObject error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** The answer, null when the Graph answered with an error. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "{Response: " + (error == null ? "graphObject: " + jsonObject : "error: " + error) + "}";
    }
}

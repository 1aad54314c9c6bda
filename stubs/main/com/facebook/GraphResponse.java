/*
 * Stand-in for the Facebook SDK core: the answer to a Graph request, either a JSON object or an
 * error.
 */
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;

    public GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}

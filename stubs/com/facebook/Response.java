/*
 * Stand-in for the Facebook SDK's graph response (a sign-in service, not rebuilt).
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    /** The answered JSON object, or null when the request failed. */
    public GraphObject getGraphObject() {
        return graphObject;
    }
}

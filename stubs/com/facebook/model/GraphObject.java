/*
 * Stand-in for the Facebook SDK's graph object (a sign-in service, not rebuilt): the JSON object a
 * graph request answered.
 */
package com.facebook.model;

public interface GraphObject {

    /** The property's JSON value: a String, a number, a JSONObject or a JSONArray. */
    Object getProperty(String propertyName);
}

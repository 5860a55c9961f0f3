/*
 * Holds the body of a respondToCall request as five @Key fields, each written to JSON under its
 * field name. The setters return this, so the tests build a request as new
 * CallRequest().setHasAnswered(true).setCalleeId(...).setCallerId(...).
 */
package com.dalvevio.freetalk.backend.callapi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Request body of CallApi.respondToCall. Each setter returns this, so calls can be chained.
 */
public final class CallRequest extends GenericJson {

    /**
     * Boxed, so it can stay null when unset. When true it reaches the other side as the push value
     * "true", as CallTest checks.
     */
    @Key
    private Boolean hasAnswered;

    @Key
    private String calleeId;

    @Key
    private String callerId;

    @Key
    private Integer version;

    /**
     * Boxed like version. Null unless setVersionRemote is called.
     */
    @Key
    private Integer versionRemote;

    public CallRequest setHasAnswered(Boolean hasAnswered) {
        this.hasAnswered = hasAnswered;
        return this;
    }

    public CallRequest setCalleeId(String calleeId) {
        this.calleeId = calleeId;
        return this;
    }

    public CallRequest setCallerId(String callerId) {
        this.callerId = callerId;
        return this;
    }

    public CallRequest setVersion(Integer version) {
        this.version = version;
        return this;
    }

    public CallRequest setVersionRemote(Integer versionRemote) {
        this.versionRemote = versionRemote;
        return this;
    }
}

/*
 * Holds the register request body: the user's id, email, name and regId as @Key fields serialized
 * under their own names. The setters return this for chaining.
 */
package com.dalvevio.freetalk.backend.register.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Request body of RegisterClient.register. Each setter returns this, so calls can be chained.
 */
public final class RegisterRequest extends GenericJson {

    @Key
    private String id;

    @Key
    private String email;

    @Key
    private String name;

    /**
     * The id that pushes for this user are addressed by. In the tests, registerUser stores each
     * user with a regId, and their pushes are queued and taken under that regId.
     */
    @Key
    private String regId;

    public RegisterRequest setId(String id) {
        this.id = id;
        return this;
    }

    public RegisterRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public RegisterRequest setName(String name) {
        this.name = name;
        return this;
    }

    public RegisterRequest setRegId(String regId) {
        this.regId = regId;
        return this;
    }
}

/*
 * Response body of GetFriendsList. numbersString is filled from the JSON field of that name, and
 * clone and set return this type so callers need no cast.
 */
package com.dalvevio.freetalk.friends.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class FriendNumbers extends GenericJson {


    @Key
    private List<String> numbersString;

    @Override
    public FriendNumbers clone() {
        return (FriendNumbers) super.clone();
    }

    @Override
    public FriendNumbers set(String name, Object value) {
        return (FriendNumbers) super.set(name, value);
    }

}

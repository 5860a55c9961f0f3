package com.dalvevio.freetalk.friends.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Response body of GetFriendsListRequest, holding a list of numbers as strings.
 */
public final class FriendNumbers extends GenericJson {


    @Key
    private List<String> numbersString;

    public FriendNumbers self() {
        return (FriendNumbers) super.clone();
    }

    public FriendNumbers setParameter(String name, Object value) {
        return (FriendNumbers) super.set(name, value);
    }

    /**
     * These overrides route inherited names to self() and setParameter, so results keep the
     * FriendNumbers type.
     * clone returns whatever self() returns; no new object is made here.
     */
    @Override
    public FriendNumbers clone() {
        return self();
    }

    @Override
    public FriendNumbers set(String name, Object value) {
        return setParameter(name, value);
    }

}

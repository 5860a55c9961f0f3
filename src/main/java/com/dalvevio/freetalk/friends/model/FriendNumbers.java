package com.dalvevio.freetalk.friends.model;

import com.google.b.a.f.m;
import com.google.b.a.f.o;

import java.util.List;

/**
 * Response body of GetFriendsListRequest, holding a list of numbers as strings.
 */
public final class FriendNumbers extends com.google.b.a.d.b_2 {


    @o
    private List<String> numbersString;

    public FriendNumbers self() {
        return (FriendNumbers) super.b();
    }

    public FriendNumbers setParameter(String name, Object value) {
        return (FriendNumbers) super.b(name, value);
    }

    /**
     * These overrides route inherited names to self() and setParameter, so results keep the
     * FriendNumbers type.
     */
    @Override
    public com.google.b.a.d.b_2 b() {
        return self();
    }

    @Override
    public com.google.b.a.d.b_2 b(String name, Object value) {
        return setParameter(name, value);
    }

    @Override
    public m c() {
        return self();
    }

    /**
     * clone returns whatever self() returns; no new object is made here.
     */
    @Override
    public Object clone() {
        return self();
    }

    @Override
    public m e(String name, Object value) {
        return setParameter(name, value);
    }

}

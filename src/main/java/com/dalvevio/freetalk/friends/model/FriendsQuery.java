package com.dalvevio.freetalk.friends.model;

import com.google.b.a.f.m;
import com.google.b.a.f.o;

import java.util.List;

/**
 * Request body for GetFriendsList: a user number, a list of numbers and a new-user flag. Each
 * setter returns this, so calls can be chained.
 */
public final class FriendsQuery extends com.google.b.a.d.b_2 {


    @o
    private String userNumber;

    @o
    private List<String> numbers;

    @o
    private Boolean isNewUser;

    /**
     * Boolean, not boolean, so null stays distinct from false.
     */
    public FriendsQuery setIsNewUser(Boolean b) {
        this.isNewUser = b;
        return this;
    }

    public FriendsQuery setUserNumber(String number) {
        this.userNumber = number;
        return this;
    }


    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through this
     * query.
     */
    public FriendsQuery setNumbers(List<String> numbers) {
        this.numbers = numbers;
        return this;
    }


    public FriendsQuery self() {
        return (FriendsQuery) super.b();
    }

    public FriendsQuery setParameter(String name, Object value) {
        return (FriendsQuery) super.b(name, value);
    }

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

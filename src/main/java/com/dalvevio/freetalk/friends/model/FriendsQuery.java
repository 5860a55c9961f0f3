/*
 * Request body for GetFriendsList, with three @Key fields serialized under their own names. Each
 * setter returns this, so calls can be chained.
 */
package com.dalvevio.freetalk.friends.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class FriendsQuery extends GenericJson {


    @Key
    private String userNumber;

    @Key
    private List<String> numbers;

    /**
     * Boolean rather than boolean, so this field can be left null when unset.
     */
    @Key
    private Boolean isNewUser;

    public FriendsQuery setIsNewUser(Boolean b) {
        this.isNewUser = b;
        return this;
    }

    public FriendsQuery setUserNumber(String number) {
        this.userNumber = number;
        return this;
    }


    /**
     * Keeps the caller's list by reference, not a copy, so later changes to that list show here.
     */
    public FriendsQuery setNumbers(List<String> numbers) {
        this.numbers = numbers;
        return this;
    }


    @Override
    public FriendsQuery clone() {
        return (FriendsQuery) super.clone();
    }

    @Override
    public FriendsQuery set(String name, Object value) {
        return (FriendsQuery) super.set(name, value);
    }

}

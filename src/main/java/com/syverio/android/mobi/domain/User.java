/*
 * App-side User that can be built from an API User by copying its id, name, premium expiry and
 * email.
 */
package com.syverio.android.mobi.domain;

public class User extends fi.bralanor.api.domain.User {

    private static final long serialVersionUID = -88997803458373829L;

    public User(fi.bralanor.api.domain.User user) {
        setId(user.getId());
        setName(user.getName());
        setPremiumExpires(user.getPremiumExpires());
        setEmail(user.getEmail());
    }

    public User() {

    }
}

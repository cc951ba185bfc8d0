package com.talnodex.geekchat.core.dao;

/** Another user kept locally: someone the user has direct messages with. */
public class User {
    private final String objectId;
    private final String username;

    public User(String objectId, String username) {
        this.objectId = objectId;
        this.username = username;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        // Shows as the username, so a list of these displays names directly.
        return username;
    }
}

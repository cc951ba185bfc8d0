/*
 * Holds the id and name of a discussion group as DataContext stores and reads them.
 */
package com.talnodex.geekchat.core.dao;

/** A discussion group the user has posted in. */
public class UserDiscussionGroup {
    private final String objectId;
    private final String name;

    public UserDiscussionGroup(String objectId, String name) {
        this.objectId = objectId;
        this.name = name;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Its string form is the group's name.
        return name;
    }
}

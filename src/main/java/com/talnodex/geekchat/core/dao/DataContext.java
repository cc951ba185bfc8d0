/*
 * Keeps discussion messages, direct messages, interactions and the user's discussion groups in one
 * SQLite database. Each object's JSON is stored beside the columns used to filter and sort.
 * Inserts build rows through values(), and reads go through query(), which re-parses the JSON
 * column with a model's parser. Message inserts and new groups broadcast an intent, and so does
 * markActivitiesRead when it changes rows. getPeople and getUnreadActivities rely on the signed-in
 * user from UserManager to tell sent messages from received ones.
 */
package com.talnodex.geekchat.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.api.model.response.Directmessage;
import com.talnodex.geekchat.core.api.model.response.Interaction;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.api.model.response.Message;
import com.talnodex.geekchat.core.api.model.response.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store of discussion messages, direct messages, interactions and the user's discussion
 * groups. Each row keeps the object's JSON; changes are broadcast.
 */
public class DataContext extends SQLiteOpenHelper {
    /**
     * Actions of the change broadcasts. The two UPDATED actions come from markActivitiesRead; the
     * others come from inserts.
     */
    public static final String ACTION_DISCUSSION_MESSAGES = "com.talnodex.geekchat.intent.action.DISCUSSION_MESSAGES";
    public static final String ACTION_DIRECT_MESSAGE_ADDED = "com.talnodex.geekchat.intent.action.DIRECT_MESSAGE_ADDED";
    public static final String ACTION_DIRECT_MESSAGE_UPDATED = "com.talnodex.geekchat.intent.action.DIRECT_MESSAGE_UPDATED";
    public static final String ACTION_INTERACTION_UPDATED = "com.talnodex.geekchat.intent.action.INTERACTION_UPDATED";
    public static final String ACTION_USER_DISCUSSION_GROUPS = "com.talnodex.geekchat.intent.action.USER_DISCUSSION_GROUPS";

    /**
     * Kept to send the change broadcasts.
     */
    private final Context context;

    public DataContext(Context context) {
        // Sets the database file name and schema version 1. onCreate builds the tables the first
        // time the file is created.
        super(context, "talkchain.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the primary key of every table, so each insert's conflict policy decides what
        // happens to a repeated id.
        db.execSQL("CREATE TABLE messages (_id TEXT PRIMARY KEY, group_id TEXT, create_date INTEGER, json TEXT)");
        // read starts at 0 for a new row. getUnreadActivities counts such rows, and
        // markActivitiesRead sets them to 1.
        db.execSQL("CREATE TABLE direct_messages (_id TEXT PRIMARY KEY, created_by TEXT, recipient TEXT,"
                + " create_date INTEGER, read INTEGER DEFAULT 0, json TEXT)");
        db.execSQL("CREATE TABLE interactions (_id TEXT PRIMARY KEY, create_date INTEGER, read INTEGER DEFAULT 0,"
                + " json TEXT)");
        // Holds only id and name; unlike the other tables, it has no JSON column.
        db.execSQL("CREATE TABLE user_groups (_id TEXT PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Fills the common columns: the server id, the creation time in milliseconds and the full
     * JSON. Callers then add their own table's extra columns.
     */
    private static ContentValues values(Response response) {
        ContentValues values = new ContentValues();
        values.put("_id", response.getId());
        values.put("create_date", response.getCreateDate().getTime());
        values.put("json", response.toJSON().toString());
        return values;
    }

    public void insertDiscussionMessage(Message message) {
        ContentValues values = values(message);
        values.put("group_id", message.getGroupId());
        // REPLACE means a message with a known id overwrites the stored row, so the newest copy
        // received wins.
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Sent after every insert, whether the row changed or not.
        context.sendBroadcast(new Intent(ACTION_DISCUSSION_MESSAGES));
    }

    public List<Message> getDiscussionMessages(String groupId) {
        // Returns the given group's messages, oldest first.
        return query(Message.PARSER, "SELECT json FROM messages WHERE group_id = ? ORDER BY create_date", groupId);
    }

    public void insertDirectMessage(Directmessage directmessage) {
        ContentValues values = values(directmessage);
        values.put("created_by", directmessage.getCreatedBy().getId());
        // Sender and recipient ids get their own columns so the unread count can filter by
        // recipient.
        values.put("recipient", directmessage.getRecipient().getId());
        // IGNORE keeps the stored row, including its read flag, when the id is already present.
        getWritableDatabase().insertWithOnConflict("direct_messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        context.sendBroadcast(new Intent(ACTION_DIRECT_MESSAGE_ADDED));
    }

    public List<Directmessage> getDirectMessages() {
        // Newest first; getPeople relies on this order.
        return query(Directmessage.PARSER, "SELECT json FROM direct_messages ORDER BY create_date DESC");
    }

    /** The other users of the user's direct messages, most recent first. */
    public List<User> getPeople() {
        // An insertion-ordered map keyed by user id. The newest message with a user fixes that
        // user's place, and later messages with them are skipped. For example, messages from A, to
        // B and from A, newest to oldest, give [A, B].
        Map<String, User> people = new LinkedHashMap<String, User>();
        MainUser user = AppDelegate.getUserManager().getUser();
        for (Directmessage directmessage : getDirectMessages()) {
            // A message counts as sent when the signed-in user created it. With no signed-in user,
            // every message counts as received, so its sender is listed.
            boolean sent = user != null && user.getId().equals(directmessage.getCreatedBy().getId());
            com.talnodex.geekchat.core.api.model.response.GuestUser other = sent ? directmessage.getRecipient()
                    : directmessage.getCreatedBy();
            if (!people.containsKey(other.getId())) {
                people.put(other.getId(), new User(other.getId(), other.getUsername()));
            }
        }
        return new ArrayList<User>(people.values());
    }

    public void insertInteraction(Interaction interaction) {
        // Uses the same IGNORE rule as direct messages, so a repeated interaction keeps its read
        // flag.
        getWritableDatabase().insertWithOnConflict("interactions", null, values(interaction),
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public List<Interaction> getInteractions() {
        // Newest first.
        return query(Interaction.PARSER, "SELECT json FROM interactions ORDER BY create_date DESC");
    }

    /** Unread interactions plus unread direct messages sent to the user. */
    public int getUnreadActivities() {
        MainUser user = AppDelegate.getUserManager().getUser();
        // One query adds two subqueries. For example, 3 unread interactions and 2 unread messages
        // to the user give 5; unread messages the user sent are not counted.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT (SELECT COUNT(*) FROM interactions WHERE read = 0)"
                + " + (SELECT COUNT(*) FROM direct_messages WHERE read = 0 AND recipient = ?)",
                new String[] {user != null ? user.getId() : ""});
        try {
            // An empty cursor yields 0, and the cursor is closed either way.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void markActivitiesRead() {
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Marks every unread interaction as read. The broadcast goes out only if at least one row
        // changed.
        if (getWritableDatabase().update("interactions", read, "read = ?", new String[] {"0"}) > 0) {
            context.sendBroadcast(new Intent(ACTION_INTERACTION_UPDATED));
        }
        // Marks every unread direct message as read, whoever sent it, and broadcasts only if rows
        // changed.
        if (getWritableDatabase().update("direct_messages", read, "read = ?", new String[] {"0"}) > 0) {
            context.sendBroadcast(new Intent(ACTION_DIRECT_MESSAGE_UPDATED));
        }
    }

    public void insertUserGroup(UserDiscussionGroup group) {
        ContentValues values = new ContentValues();
        values.put("_id", group.getObjectId());
        values.put("name", group.getName());
        // insertWithOnConflict returns -1 when the id exists and the row is ignored, so only a new
        // group triggers the broadcast.
        if (getWritableDatabase().insertWithOnConflict("user_groups", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) != -1) {
            context.sendBroadcast(new Intent(ACTION_USER_DISCUSSION_GROUPS));
        }
    }

    public List<UserDiscussionGroup> getUserGroups() {
        List<UserDiscussionGroup> groups = new ArrayList<UserDiscussionGroup>();
        // Sorted by name. Rows go straight into plain holders rather than being parsed from JSON.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id, name FROM user_groups ORDER BY name", null);
        try {
            while (cursor.moveToNext()) {
                groups.add(new UserDiscussionGroup(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    /** The objects whose JSON the query's first column holds. */
    private <T extends Response> List<T> query(Response.Parser<T> parser, String sql, String... args) {
        List<T> rows = new ArrayList<T>();
        // args bind to the ? placeholders in order; with no args, the varargs array is empty.
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // Only column 0 is parsed, so every SQL string passed here must select json first.
                rows.add(parser.parse(null, new JSONObject(cursor.getString(0)), null));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}

/*
 * Keeps the IM client's config, users, groups, sessions and messages in one SQLite file per login,
 * behind a single shared instance. open must run before any other call, because every method works
 * through the db field and that field is null before open and after close. Every method that
 * touches db is synchronized on the instance, so no read or write runs against a database that
 * open or close is swapping out. The save methods replace any row with the same primary key, and
 * the load methods read columns by name into fresh entities.
 */
package com.brivazo.tt.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.brivazo.tt.DB.entity.GroupEntity;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.SessionEntity;
import com.brivazo.tt.DB.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What the IM client knows, kept on the device in one SQLite database per login name, so that an
 * offline login and the history calls read it back.
 */
public class DBInterface {
    /**
     * Created eagerly, so instance() never returns null; the one object is shared by every caller
     * and holds whichever login's database was opened last.
     */
    private static DBInterface inst = new DBInterface();
    /**
     * Null until open and again after close; a query made in that state throws
     * NullPointerException.
     */
    private SQLiteDatabase db;

    public static DBInterface instance() {
        return inst;
    }

    /**
     * Creates the five tables the first time a database file is opened, at schema version 1; later
     * opens of the same login's file find the tables already in place.
     */
    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value TEXT)");
            db.execSQL("CREATE TABLE user (peerId INTEGER PRIMARY KEY, realName TEXT, mainName TEXT, avatar TEXT,"
                    + " phone TEXT, ps TEXT, rmkName TEXT, incontact INTEGER)");
            // Named groups because GROUP is an SQL keyword; members holds the JSON text written by
            // saveGroup.
            db.execSQL("CREATE TABLE groups (peerId INTEGER PRIMARY KEY, mainName TEXT, creatorId INTEGER,"
                    + " incontact INTEGER, members TEXT)");
            // msgId is an INTEGER PRIMARY KEY, so it is the row id that insert returns;
            // AUTOINCREMENT keeps the ids of deleted messages from being handed out again.
            db.execSQL("CREATE TABLE message (msgId INTEGER PRIMARY KEY AUTOINCREMENT, fromId INTEGER, sessionKey TEXT,"
                    + " sessionID INTEGER, sessionType INTEGER, created INTEGER, updated INTEGER, status INTEGER, msgType INTEGER,"
                    + " content TEXT, loadStatus INTEGER)");
            db.execSQL("CREATE TABLE session (sessionKey TEXT PRIMARY KEY, peerId INTEGER, peerType INTEGER,"
                    + " latestMsgId INTEGER, latestMsgData TEXT, updated INTEGER, isTop INTEGER, shield INTEGER, shownick INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** Opens the store of that login name, closing the one open before. */
    public synchronized void open(Context context, String loginName) {
        // Closing first releases the previous login's file before db points at the new one, so
        // switching users leaves only one database open.
        close();
        // Uri.encode escapes characters such as spaces and '/', so the login name "a b/c" gives
        // the file tt_a%20b%2Fc.db, which is a single file name rather than a path.
        db = new Helper(context, "tt_" + Uri.encode(loginName) + ".db").getWritableDatabase();
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public synchronized String getConfig(String name) {
        // Returns null when no row has that name; try-with-resources closes the cursor on either
        // return.
        try (Cursor cursor = db.query("config", new String[] {"value"}, "name = ?", new String[] {name}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public synchronized void setConfig(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // name is the primary key, so setting a name a second time replaces its row instead of
        // failing.
        db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void saveUser(UserEntity user) {
        ContentValues values = new ContentValues();
        values.put("peerId", user.getPeerId());
        values.put("realName", user.getRealName());
        values.put("mainName", user.getMainName());
        values.put("avatar", user.getAvatar());
        values.put("phone", user.getPhone());
        values.put("ps", user.getPs());
        values.put("rmkName", user.getRmkName());
        values.put("incontact", user.getIncontact());
        // When a row with this peerId already exists, the whole row is replaced, so any field left
        // null in the entity is stored as NULL.
        db.insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized List<UserEntity> loadUsers() {
        List<UserEntity> users = new ArrayList<UserEntity>();
        // Reads every row in no set order; getColumnIndexOrThrow throws IllegalArgumentException
        // if a named column is missing.
        try (Cursor cursor = db.query("user", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                UserEntity user = new UserEntity();
                user.setPeerId(cursor.getInt(cursor.getColumnIndexOrThrow("peerId")));
                user.setRealName(cursor.getString(cursor.getColumnIndexOrThrow("realName")));
                user.setMainName(cursor.getString(cursor.getColumnIndexOrThrow("mainName")));
                user.setAvatar(cursor.getString(cursor.getColumnIndexOrThrow("avatar")));
                user.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
                user.setPs(cursor.getString(cursor.getColumnIndexOrThrow("ps")));
                user.setRmkName(cursor.getString(cursor.getColumnIndexOrThrow("rmkName")));
                user.setIncontact(cursor.getInt(cursor.getColumnIndexOrThrow("incontact")));
                users.add(user);
            }
        }
        return users;
    }

    /** Keeps these groups in place of those stored before. */
    public synchronized void saveGroups(List<GroupEntity> groups) {
        // Clearing first makes the table hold exactly the given list: a group absent from the list
        // is gone afterwards, and an empty list leaves no groups.
        db.delete("groups", null, null);
        for (GroupEntity group : groups) {
            // saveGroup is synchronized as well; Java monitors are reentrant, so calling it from
            // inside saveGroups does not block.
            saveGroup(group);
        }
    }

    public synchronized void saveGroup(GroupEntity group) {
        // Members are kept as one JSON text of [userId, nick] pairs: ids 5 and 9 with nicks "Bo"
        // and "" become [[5,"Bo"],[9,""]], and loadGroups parses them back in the same order.
        JSONArray members = new JSONArray();
        for (GroupEntity.GroupUserInfo member : group.getUserInfoList()) {
            members.put(new JSONArray().put(member.getGroupUserId()).put(member.getGroupNick()));
        }
        ContentValues values = new ContentValues();
        values.put("peerId", group.getPeerId());
        values.put("mainName", group.getMainName());
        values.put("creatorId", group.getCreatorId());
        values.put("incontact", group.getIncontact());
        values.put("members", members.toString());
        db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteGroup(int groupId) {
        db.delete("groups", "peerId = ?", new String[] {String.valueOf(groupId)});
    }

    public synchronized List<GroupEntity> loadGroups() {
        List<GroupEntity> groups = new ArrayList<GroupEntity>();
        try (Cursor cursor = db.query("groups", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                GroupEntity group = new GroupEntity();
                group.setPeerId(cursor.getInt(cursor.getColumnIndexOrThrow("peerId")));
                group.setMainName(cursor.getString(cursor.getColumnIndexOrThrow("mainName")));
                group.setCreatorId(cursor.getInt(cursor.getColumnIndexOrThrow("creatorId")));
                group.setIncontact(cursor.getInt(cursor.getColumnIndexOrThrow("incontact")));
                // Members are added to the list that the fresh entity already holds; each pair is
                // read back as an int and a string.
                JSONArray members = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("members")));
                for (int i = 0; i < members.length(); i++) {
                    JSONArray member = members.getJSONArray(i);
                    group.getUserInfoList().add(new GroupEntity.GroupUserInfo(member.getInt(0), member.getString(1)));
                }
                groups.add(group);
            }
        } catch (JSONException e) {
            // A members text that is not that JSON shape aborts the whole load with an unchecked
            // exception, so no partial list is returned.
            throw new IllegalStateException(e);
        }
        return groups;
    }

    public synchronized void saveSession(SessionEntity session) {
        ContentValues values = new ContentValues();
        values.put("sessionKey", session.getSessionKey());
        values.put("peerId", session.getPeerId());
        values.put("peerType", session.getPeerType());
        values.put("latestMsgId", session.getLatestMsgId());
        values.put("latestMsgData", session.getLatestMsgData());
        values.put("updated", session.getUpdated());
        values.put("isTop", session.getIsTop());
        values.put("shield", session.getShield());
        values.put("shownick", session.getShownick());
        db.insertWithOnConflict("session", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteSession(String sessionKey) {
        db.delete("session", "sessionKey = ?", new String[] {sessionKey});
    }

    public synchronized List<SessionEntity> loadSessions() {
        List<SessionEntity> sessions = new ArrayList<SessionEntity>();
        try (Cursor cursor = db.query("session", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // SessionEntity's open flag has no column, so every session read here starts with
                // open set to false.
                SessionEntity session = new SessionEntity();
                session.setSessionKey(cursor.getString(cursor.getColumnIndexOrThrow("sessionKey")));
                session.setPeerId(cursor.getInt(cursor.getColumnIndexOrThrow("peerId")));
                session.setPeerType(cursor.getInt(cursor.getColumnIndexOrThrow("peerType")));
                session.setLatestMsgId(cursor.getInt(cursor.getColumnIndexOrThrow("latestMsgId")));
                session.setLatestMsgData(cursor.getString(cursor.getColumnIndexOrThrow("latestMsgData")));
                session.setUpdated(cursor.getInt(cursor.getColumnIndexOrThrow("updated")));
                session.setIsTop(cursor.getInt(cursor.getColumnIndexOrThrow("isTop")));
                session.setShield(cursor.getInt(cursor.getColumnIndexOrThrow("shield")));
                session.setShownick(cursor.getInt(cursor.getColumnIndexOrThrow("shownick")));
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * msgId is not put in the values, so insert lets SQLite assign it and update cannot change a
     * row's id.
     */
    private static ContentValues messageValues(MessageEntity message) {
        ContentValues values = new ContentValues();
        values.put("fromId", message.getFromId());
        values.put("sessionKey", message.getSessionKey());
        values.put("sessionID", message.getSessionID());
        values.put("sessionType", message.getSessionType());
        values.put("created", message.getCreated());
        values.put("updated", message.getUpdated());
        values.put("status", message.getStatus());
        values.put("msgType", message.getMsgType());
        values.put("content", message.getContent());
        values.put("loadStatus", message.getLoadStatus());
        return values;
    }

    /** Stores a new message and gives it its id. */
    public synchronized void insertMessage(MessageEntity message) {
        // The new row id becomes msgId; SQLiteDatabase.insert returns -1 when the insert fails,
        // and the message then carries -1 as its id.
        message.setMsgId((int) db.insert("message", null, messageValues(message)));
    }

    public synchronized void updateMessage(MessageEntity message) {
        // Rewrites every column except msgId in the row with this message's id; if no row has that
        // id, nothing changes.
        db.update("message", messageValues(message), "msgId = ?", new String[] {String.valueOf(message.getMsgId())});
    }

    public synchronized void deleteMessages(String sessionKey) {
        // Removes all of one session's messages; the session row itself is removed only by
        // deleteSession.
        db.delete("message", "sessionKey = ?", new String[] {sessionKey});
    }

    /** Up to count messages of the session with an id up to msgId, newest first. */
    public synchronized List<MessageEntity> loadMessages(String sessionKey, int msgId, int count) {
        List<MessageEntity> messages = new ArrayList<MessageEntity>();
        // "msgId <= ?" combined with "msgId DESC" and a limit gives a page that ends at msgId:
        // with ids 1 to 10 stored, msgId 7 and count 3 return 7, 6, 5.
        try (Cursor cursor = db.query("message", null, "sessionKey = ? AND msgId <= ?", new String[] {sessionKey, String.valueOf(msgId)},
                null, null, "msgId DESC", String.valueOf(count))) {
            while (cursor.moveToNext()) {
                MessageEntity message = new MessageEntity();
                message.setMsgId(cursor.getInt(cursor.getColumnIndexOrThrow("msgId")));
                message.setFromId(cursor.getInt(cursor.getColumnIndexOrThrow("fromId")));
                message.setSessionKey(cursor.getString(cursor.getColumnIndexOrThrow("sessionKey")));
                message.setSessionID(cursor.getInt(cursor.getColumnIndexOrThrow("sessionID")));
                message.setSessionType(cursor.getInt(cursor.getColumnIndexOrThrow("sessionType")));
                message.setCreated(cursor.getInt(cursor.getColumnIndexOrThrow("created")));
                message.setUpdated(cursor.getInt(cursor.getColumnIndexOrThrow("updated")));
                message.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                message.setMsgType(cursor.getInt(cursor.getColumnIndexOrThrow("msgType")));
                message.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                message.setLoadStatus(cursor.getInt(cursor.getColumnIndexOrThrow("loadStatus")));
                messages.add(message);
            }
        }
        return messages;
    }
}

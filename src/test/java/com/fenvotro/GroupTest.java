/*
 * Checks group chat actions through the page while logged in as 1_1: creating, renaming,
 * per-member nicks, adding and removing members, quitting, and keeping a group in contacts. Each
 * test starts a fresh server, so the first group created gets id 2_1, and 2_9 is a group that was
 * never created. createGroup asserts OK and returns the group record, and memberIds reads its
 * member ids in listed order. A RawClient lets another member receive pushes or make changes from
 * outside the page.
 */
package com.fenvotro;

import static com.fenvotro.AppHarness.awaitScript;
import static com.fenvotro.AppHarness.call;
import static com.fenvotro.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.dcloud.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupTest extends ImTestBase {

    @Before
    public void logIn() throws Exception {
        login("zhangsan");
        call(page, "GetSessionList");
        call(page, "GetContactGroup");
    }

    private JSONObject createGroup(String... members) throws Exception {
        // The member ids go as one JSON array argument, and the creator is not among them.
        JSONObject created = ask("net_CreateGroup", new JSONArray(List.of(members)));
        assertEquals(JSUtil.OK, created.getInt("status"));
        return created.getJSONObject("message");
    }

    private JSONObject group(String key) throws Exception {
        return new JSONObject(call(page, "GetGroup", key));
    }

    private static List<String> memberIds(JSONObject group) throws Exception {
        List<String> ids = new ArrayList<String>();
        JSONArray users = group.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // Each member entry nests the user record under user, so the id sits one level down.
            ids.add(users.getJSONObject(i).getJSONObject("user").getString("id"));
        }
        return ids;
    }

    @Test
    public void createGroupIncludesMeAndReachesTheMembers() throws Exception {
        try (RawClient lisi = new RawClient(server, "lisi")) {
            JSONObject group = createGroup("1_2", "1_3");
            // The creator is listed first and recorded as createid. The default name is the
            // creator's nick followed by a fixed suffix.
            assertEquals("2_1", group.getString("id"));
            assertEquals("张三的讨论组", group.getString("name"));
            assertEquals(List.of("1_1", "1_2", "1_3"), memberIds(group));
            assertEquals("1_1", group.getString("createid"));
            // lisi, one of the listed members, gets a group push carrying the new name.
            assertEquals("张三的讨论组", lisi.awaitPush("group").getJSONObject("group").getString("name"));
        }
        JSONArray groups = new JSONArray(call(page, "GetContactGroup"));
        assertEquals(1, groups.length());
        // The member at index 1 is 1_2, and its groupnick reads 李四 without any nick having been
        // set.
        assertEquals("李四", groups.getJSONObject(0).getJSONArray("users").getJSONObject(1).getString("groupnick"));
        assertTrue(page.obtainWebview().scripts.stream().anyMatch(s -> s.startsWith("jstx_unreq.GroupUpdated([{\"id\":\"2_1\"")));
        // An unknown group answers an empty string, unlike GetUser, which answers {}.
        assertEquals("", call(page, "GetGroup", "2_9"));
    }

    @Test
    public void renameAndSetMyNick() throws Exception {
        createGroup("1_2");
        // Clearing the recorded scripts leaves only those the rename causes for the checks below.
        page.obtainWebview().scripts.clear();
        assertEquals("success", ask("net_ModifyGroupName", "2_1", "家长群").getString("message"));
        assertEquals("家长群", group("2_1").getString("name"));
        // The rename reaches the page twice: as an empty SessionUpdated and as a GroupUpdated
        // carrying the new name.
        awaitScript(page, "jstx_unreq.SessionUpdated([])");
        assertTrue(page.obtainWebview().scripts.stream().anyMatch(s -> s.startsWith("jstx_unreq.GroupUpdated(") && s.contains("家长群")));

        assertEquals("success", ask("net_ModifyGroupUserNick", "2_1", "班长").getString("message"));
        // The nick is set for the caller only, so it shows on member 0, which is 1_1.
        // GetUserSessionNick answers it as a quoted JSON string.
        assertEquals("班长", group("2_1").getJSONArray("users").getJSONObject(0).getString("groupnick"));
        assertEquals("班长", call(page, "GetUserSessionNick", "1_1", "2_1").replace("\"", ""));

        // For the unknown group 2_9, both the rename and the nick change answer the same failure
        // message.
        JSONObject unknown = ask("net_ModifyGroupName", "2_9", "无");
        assertEquals(JSUtil.ERROR, unknown.getInt("status"));
        assertEquals("修改失败", unknown.getString("message"));
        assertEquals("修改失败", ask("net_ModifyGroupUserNick", "2_9", "无").getString("message"));
    }

    @Test
    public void addRemoveAndQuit() throws Exception {
        createGroup("1_2");
        // Added members are appended after the existing ones, and the answer holds the whole
        // updated group.
        JSONObject added = ask("net_AddUserToGroup", "2_1", new JSONArray().put("1_4").put("1_5"));
        assertEquals(List.of("1_1", "1_2", "1_4", "1_5"), memberIds(added.getJSONObject("message")));

        assertEquals("删除成功", ask("net_DelUserFromGroup", "2_1", "1_4").getString("message"));
        assertEquals(List.of("1_1", "1_2", "1_5"), memberIds(group("2_1")));

        // After quitting, the group leaves the contact list and the page is told to remove its
        // session, so each later action on 2_1 fails with its own message.
        assertEquals("退出成功", ask("net_QuitGroup", "2_1").getString("message"));
        assertEquals("[]", call(page, "GetContactGroup"));
        awaitScript(page, "jstx_unreq.RemoveSession(\"2_1\")");

        assertEquals("添加失败", ask("net_AddUserToGroup", "2_1", new JSONArray().put("1_4")).getString("message"));
        assertEquals("删除失败", ask("net_DelUserFromGroup", "2_1", "1_2").getString("message"));
        assertEquals("退出失败", ask("net_QuitGroup", "2_1").getString("message"));
    }

    @Test
    public void groupsInMyContacts() throws Exception {
        createGroup("1_2");
        // InContact reads 1 once the group is added and 0 after removal. The delete answer carries
        // the removed group's record.
        assertEquals(JSUtil.OK, ask("net_AddGroupToContact", "2_1").getInt("status"));
        assertEquals(1, group("2_1").getInt("InContact"));

        JSONObject deleted = ask("net_DeleteGroupFromContact", "2_1");
        assertEquals(JSUtil.OK, deleted.getInt("status"));
        assertEquals("2_1", deleted.getJSONObject("message").getString("id"));
        assertEquals(0, group("2_1").getInt("InContact"));
        assertEquals("添加失败", ask("net_AddGroupToContact", "2_9").getString("message"));
    }

    @Test
    public void anotherMembersChangeReachesMyPages() throws Exception {
        createGroup("1_2");
        try (RawClient lisi = new RawClient(server, "lisi")) {
            // Field 3 with value 周末活动 changes the group's name, as the later assertion shows, and
            // code 0 marks success.
            JSONObject renamed = lisi.request(new JSONObject().put("cmd", "modifygroup").put("id", 1).put("field", 3).put("value", "周末活动"));
            assertEquals(0, renamed.getInt("code"));
        }
        // A change made outside the page reaches it as a GroupUpdated script and also updates the
        // page's local group record.
        idleUntil("GroupUpdated", () -> page.obtainWebview().scripts.stream().anyMatch(s -> s.startsWith("jstx_unreq.GroupUpdated(") && s.contains("周末活动")));
        assertEquals("周末活动", group("2_1").getString("name"));
    }
}

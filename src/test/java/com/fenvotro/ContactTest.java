/*
 * Checks the contact features of the web bridge against the test server while logged in as user
 * 1_1. Each test starts from the ImTestBase setup and then logs in here. Contact ids have the form
 * 1_n. Most checks read either a net_ action's answer through ask or the page's local copy through
 * call, and some wait for a script pushed to the page before checking state. RawClient instances
 * act as other users connected straight to the server, so pushes can be checked in both
 * directions.
 */
package com.fenvotro;

import static com.fenvotro.AppHarness.awaitScript;
import static com.fenvotro.AppHarness.call;
import static com.fenvotro.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivazo.tt.DB.sp.SystemConfigSp;

import io.dcloud.util.JSUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends ImTestBase {

    @Before
    public void logIn() throws Exception {
        login("zhangsan");
        call(page, "GetContactUser");
    }

    private List<String> contacts() throws Exception {
        // The tests compare this list with List.of, so the order the page returns is part of what
        // they check.
        return AppHarness.ids(new JSONArray(call(page, "GetContactUser")));
    }

    @Test
    public void contactsAndUsers() throws Exception {
        assertEquals(List.of("1_2", "1_3"), contacts());
        assertEquals("赵六", new JSONObject(call(page, "GetUser", "1_4")).getString("nick"));
        // An unknown id answers an empty JSON object rather than an error.
        assertEquals("{}", call(page, "GetUser", "1_99"));
    }

    @Test
    public void searchOffersMatchingUsersNotInContacts() throws Exception {
        // Only 1_4 matches the zhao query and only 1_5 matches the 5 query, while the 李 query
        // answers an empty array.
        JSONObject found = ask("net_SearchUser", "zhao");
        assertEquals(JSUtil.OK, found.getInt("status"));
        assertEquals(List.of("1_4"), AppHarness.ids(found.getJSONArray("message")));
        assertEquals(List.of("1_5"), AppHarness.ids(ask("net_SearchUser", "5").getJSONArray("message")));
        assertEquals(0, ask("net_SearchUser", "李").getJSONArray("message").length());
    }

    @Test
    public void addAndDeleteContacts() throws Exception {
        // 1_5 can be added directly. 1_4 answers ERROR with the message verify, so adding that
        // user needs a friend request instead.
        assertEquals(JSUtil.OK, ask("net_AddUserToContact", "1_5").getInt("status"));
        assertTrue(contacts().contains("1_5"));
        // awaitScript blocks until the page is sent RefreshContact, which shows the add reaches
        // the UI and is not only stored.
        awaitScript(page, "jstx_unreq.RefreshContact()");

        JSONObject needsRequest = ask("net_AddUserToContact", "1_4");
        assertEquals(JSUtil.ERROR, needsRequest.getInt("status"));
        assertEquals("verify", needsRequest.getString("message"));

        assertEquals(JSUtil.OK, ask("net_DeleteUserFromContact", "1_5").getInt("status"));
        // After the delete, the list is exactly the two starting contacts again.
        assertEquals(List.of("1_2", "1_3"), contacts());
    }

    @Test
    public void friendRequestsBothWays() throws Exception {
        // Both extra clients are closed by try-with-resources even when an assertion fails, so
        // their connections cannot leak into later tests.
        try (RawClient zhaoliu = new RawClient(server, "zhaoliu"); RawClient sunqi = new RawClient(server, "sunqi")) {
            JSONObject sent = ask("net_AddFriend", "1_4", "我是张三");
            assertEquals("success", sent.getString("message"));
            // The request text reaches 1_4 as a verify push. That client then accepts with id 1,
            // the logged-in user.
            assertEquals("我是张三", zhaoliu.awaitPush("verify").getString("msg"));
            assertEquals(0, zhaoliu.request(new JSONObject().put("cmd", "acceptfriend").put("id", 1)).getInt("code"));
            awaitScript(page, "jstx_unreq.RefreshContact()");
            // The condition is polled while idling. contacts0 wraps the checked exception, because
            // the lambda cannot throw it.
            idleUntil("zhaoliu in contacts", () -> contacts0().contains("1_4"));

            // In the reverse direction 1_5 asks 1_1, and the page must get a ReciveVerify script
            // carrying both the message and the sender id 1_5.
            sunqi.request(new JSONObject().put("cmd", "addfriend").put("id", 1).put("msg", "加个好友"));
            idleUntil("ReciveVerify", () -> page.obtainWebview().scripts.stream().anyMatch(s -> s.startsWith("jstx_unreq.ReciveVerify(")
                    && s.contains("\"msg\":\"加个好友\"") && s.contains("\"id\":\"1_5\"")));
            JSONArray verifyList = new JSONArray(call(page, "GetVerifyList"));
            assertEquals("1_5", verifyList.getJSONObject(0).getJSONObject("user").getString("id"));

            // Accepting pushes accepted to the sender with from 1, adds 1_5 to contacts and
            // empties the verify list. A second accept for the same id therefore answers ERROR.
            assertEquals(JSUtil.OK, ask("net_AcceptFriend", "1_5").getInt("status"));
            assertEquals(1, sunqi.awaitPush("accepted").getInt("from"));
            assertTrue(contacts().contains("1_5"));
            assertEquals("[]", call(page, "GetVerifyList"));
            assertEquals(JSUtil.ERROR, ask("net_AcceptFriend", "1_5").getInt("status"));
        }
    }

    @Test
    public void friendRequestsWaitForTheNextLoginUntilDropped() throws Exception {
        // Logging out first means the request from 1_5 arrives while 1_1 is offline, and the next
        // login still lists it.
        call(page, "LogOut");
        try (RawClient sunqi = new RawClient(server, "sunqi")) {
            sunqi.request(new JSONObject().put("cmd", "addfriend").put("id", 1).put("msg", "在吗"));
        }
        login("zhangsan");
        assertEquals("在吗", new JSONArray(call(page, "GetVerifyList")).getJSONObject(0).getString("msg"));

        // Dropping the request with callback id cb empties the list. The empty list after a second
        // logout and login shows the dropped request is not delivered again.
        call(page, "net_DiffuseFriend", "cb", "1_5");
        assertEquals("[]", call(page, "GetVerifyList"));
        call(page, "LogOut");
        login("zhangsan");
        assertEquals("[]", call(page, "GetVerifyList"));
    }

    @Test
    public void remarks() throws Exception {
        // The remark shows in the local record at once, but the server's copy may change later,
        // hence the wait on server.remark(1, 2).
        assertEquals("修改备注成功", ask("net_ModifyContactUserRmk", "1_2", "老李").getString("message"));
        assertEquals("老李", new JSONObject(call(page, "GetUser", "1_2")).getString("rmkname"));
        AppHarness.idleUntil("the remark on the server", () -> "老李".equals(server.remark(1, 2)));
        // An id that is not a contact answers ERROR with the failure message.
        JSONObject unknown = ask("net_ModifyContactUserRmk", "1_99", "谁");
        assertEquals(JSUtil.ERROR, unknown.getInt("status"));
        assertEquals("修改备注失败", unknown.getString("message"));
    }

    @Test
    public void updateUserChangesMyOwnRecordOnly() throws Exception {
        // The last argument names whose record changes. Naming another account leaves the
        // logged-in user's nick as it was.
        call(page, "UpdateUser", "小张", "", "", "", "lisi");
        assertEquals("张三", new JSONObject(call(page, "GetSelf")).getString("nick"));

        call(page, "UpdateUser", "小张", "face.png", "13800000000", "你好", "zhangsan");
        JSONObject self = new JSONObject(call(page, "GetSelf"));
        String download = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.DFS_DOWNLOAD);
        assertEquals("小张", self.getString("nick"));
        // The avatar comes back as the configured download prefix with the given file id appended,
        // for example the prefix followed by face.png.
        assertEquals(download + "face.png", self.getString("avatar"));
        assertEquals("13800000000", self.getString("telephone"));
        assertEquals("你好", self.getString("ps"));
        awaitScript(page, "jstx_unreq.RefreshContact()");

        // The values survive a logout and a new login, not only the current session.
        call(page, "LogOut");
        login("zhangsan");
        self = new JSONObject(call(page, "GetSelf"));
        assertEquals("小张", self.getString("nick"));
        assertEquals(download + "face.png", self.getString("avatar"));
        assertEquals("你好", self.getString("ps"));
    }

    /**
     * The only checked exception comes from contacts(). It is rethrown unchecked so the method can
     * be used inside idleUntil conditions.
     */
    private List<String> contacts0() {
        try {
            return contacts();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

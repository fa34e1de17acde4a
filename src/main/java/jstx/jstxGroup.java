/*
 * Bridges group operations between a page hosted in a WebView and the IM group and contact
 * managers. Each request method makes sure this singleton is subscribed on the default EventBus.
 * It then stores the caller's listener in the shared EventListenerQueue under every outcome event
 * the request can produce, and fires the request on a manager. Results arrive as GroupEvent posts
 * to onEventMainThread, which pops the listener stored for the arriving event, calls it, and
 * usually refreshes the page's group list. That refresh only reaches a page after initWebView has
 * stored a WebView, which happens through getContactGroupList.
 */
package jstx;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivazo.tt.DB.entity.GroupEntity;
import com.brivazo.tt.imservice.event.GroupEvent;
import com.brivazo.tt.imservice.manager.IMContactManager;
import com.brivazo.tt.imservice.manager.IMGroupManager;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.protobuf.helper.EntityChangeEngine;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import io.dcloud.DHInterface.IWebview;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jstxGroup {

	/**
	 * Shared instance returned by instance(); the request methods register this same object on the
	 * EventBus, so replies reach the listeners they queued.
	 */
	private static jstxGroup inst = new jstxGroup();
	private Logger logger = Logger.getLogger(jstxGroup.class);
	/**
	 * Set by initWebView and read by updateContactGroupList; while it is null,
	 * updateContactGroupList does nothing.
	 */
	private WebView webview;
	/**
	 * Holds listeners between a request and its reply event: filled by the req methods and drained
	 * by onEventMainThread, keyed by GroupEvent.Event.
	 */
	private EventListenerQueue eventListenerQueue;
	

	public static jstxGroup instance() {
		return inst;
	}

	public WebView getWebview() {
		return webview;
	}
	
	
	public jstxGroup(){
		eventListenerQueue = EventListenerQueue.instance();

	}
	/**
	 * 让群组与webview进行关联
	 * @param iWebview
	 */
	public void initWebView(IWebview iWebview) {
			// Registration is reached from many entry points; this check makes every call after
			// the first leave the bus unchanged.
			if(!EventBus.getDefault().isRegistered(jstxGroup.this)){
				EventBus.getDefault().register(jstxGroup.this);
			}
		// Each call replaces the stored WebView, so group updates go to whichever page bound last.
		webview = iWebview.obtainWebview();
	}

	/**
		 * @Description 获取联系人的群组列表
		 */
		public List<GroupEntity> getContactGroupList(IWebview iWebview){
			// Binding here is what lets later updateContactGroupList calls push refreshed lists to
			// this page.
			initWebView(iWebview);
			List<GroupEntity> groupList = IMGroupManager.instance().getNormalGroupSortedList();
			return groupList;
		}
		/**
		 * @Description 获取联系人的群组列表
		 */
		public List<GroupEntity> getContactGroupList2(IWebview iWebview){
			// Returns the same list as getContactGroupList but leaves the registration and stored
			// WebView untouched.
			List<GroupEntity> groupList = IMGroupManager.instance().getNormalGroupSortedList();
			return groupList;
		}
		

		
		
		
		/**
		 * @Description 把群组添加到联系人列表
		 */
		public void reqAddGroupToContact(int groupId , EventListener eventListener){
			if(!EventBus.getDefault().isRegistered(jstxGroup.this)){
				EventBus.getDefault().register(jstxGroup.this);
			}
			// Only success and failure are queued for contact changes, with no timeout key. The
			// listener sits under both keys, and onEventMainThread pops only the key of the event
			// that arrives.
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.MOTIFY_ADD_OK, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.MOTIFY_FIAILED, eventListener);
			// Adding and removing call motifyContact with the same first two arguments; only the
			// last one differs, 0 here and 1 in reqDelGroupToContact.
			IMContactManager.instance().motifyContact(groupId, 2, 0);
		}		
		
		/**
		 * @Description 把群组从联系人列表删除
		 */
		public void reqDelGroupToContact(int groupId ,EventListener eventListener){
			if(!EventBus.getDefault().isRegistered(jstxGroup.this)){
				EventBus.getDefault().register(jstxGroup.this);
			}
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.MOTIFY_DEL_OK, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.MOTIFY_FIAILED, eventListener);
			IMContactManager.instance().motifyContact(groupId, 2, 1);
		}
	
		/**
		 * @Description 创建群组
		 */
		public void reqCreateGroup(Set<Integer> memberList , EventListener eventListener){
			if(!EventBus.getDefault().isRegistered(jstxGroup.this)){
				EventBus.getDefault().register(jstxGroup.this);
			}
			// The listener is queued under all three outcomes, so a success, failure or timeout
			// reply each finds it.
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CREATE_GROUP_OK, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CREATE_GROUP_FAIL, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CREATE_GROUP_TIMEOUT, eventListener);
			// The group name is the logged-in user's main name plus a fixed suffix, so findContact
			// must find the logged-in user or this line throws before the request is sent.
			IMGroupManager.instance().reqCreateTempGroup(IMContactManager.instance().findContact(IMLoginManager.instance().getLoginId()).getMainName() + "的讨论组",memberList);
		}
		
		/**
		 * @Description 修改群组名称
		 */
		public void reqModifyGroupName(int groupId,String newGroupName,EventListener eventListener){
			if(!EventBus.getDefault().isRegistered(jstxGroup.this)){
				EventBus.getDefault().register(jstxGroup.this);
			}
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_INFO_OK, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_INFO_FAILED, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_INFO_TIMEOUT, eventListener);
			// Name and nickname changes both go through reqModifyGroupInfo and share the
			// CHANGE_GROUP_INFO events; the second argument, 3 here and 4 in
			// reqModifyGroupUserNick, is what differs.
			IMGroupManager.instance().reqModifyGroupInfo(groupId, 3, newGroupName);
		}
		
		
		/**
		 * @Description 修改群组内的昵称 
		 */
		public void reqModifyGroupUserNick(int groupId, String newNickName , EventListener eventListener){
			if(!EventBus.getDefault().isRegistered(jstxGroup.this)){
				EventBus.getDefault().register(jstxGroup.this);
			}
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_INFO_OK, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_INFO_FAILED, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_INFO_TIMEOUT, eventListener);
			IMGroupManager.instance().reqModifyGroupInfo(groupId, 4, newNickName);
		}
		
		
		
		/**
		 * @Description 添加用户到群组
		 */
		public void reqAddUsersToGroup(int groupId, Set<Integer> userIdList , EventListener eventListener){
			if(!EventBus.getDefault().isRegistered(jstxGroup.this)){
				EventBus.getDefault().register(jstxGroup.this);
			}
			// Member add, remove and quit share the CHANGE_GROUP_MEMBER fail and timeout keys;
			// only the success key is distinct per operation.
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_ADD_SUCCESS, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_FAIL, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_TIMEOUT, eventListener);
			IMGroupManager.instance().reqAddGroupMember(groupId, userIdList);
		}
		
		/**
		 * @Description 从群组删除用户
		 */
		public void reqDelUserFromGroup(int groupId, Set<Integer> userIdList ,EventListener eventListener){
			if(!EventBus.getDefault().isRegistered(jstxGroup.this)){
				EventBus.getDefault().register(jstxGroup.this);
			}
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_DEL_SUCCESS, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_FAIL, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_TIMEOUT, eventListener);
			IMGroupManager.instance().reqRemoveGroupMember(groupId, userIdList);
		}
		/**
		 * @Description 退出群组
		 */
		public void reqQuitFromGroup(int groupId, EventListener eventListener){
			if(!EventBus.getDefault().isRegistered(jstxGroup.this)){
				EventBus.getDefault().register(jstxGroup.this);
			}
			// The success branch for quitting also drops the group's session from the page, unlike
			// the other member changes.
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_QUIT_SUCCESS, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_FAIL, eventListener);
			eventListenerQueue.pushGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_TIMEOUT, eventListener);
			IMGroupManager.instance().reqQuitFromGroup(groupId);
		}


		
		/**
		 * EventBus calls this on the main thread for each posted GroupEvent while this object is
		 * registered, which is why updateContactGroupList can touch the WebView from here. Every
		 * branch pops by the type of the event that arrived, so a reply is matched to a listener
		 * by event type alone, not by group id.
		 */
		public void onEventMainThread(GroupEvent event) throws JSONException {


			GroupEvent.Event type = event.getEvent();
			switch (type) {
				case MOTIFY_ADD_OK: {
					logger.d("jstxGroup...MOTIFY_ADD_OK....success");
					// Adding reports the string "true", while deleting reports the group entity,
					// so callers get a different payload type per operation.
					String result = "true";
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.MOTIFY_ADD_OK);
					eventListener.onSuccess(result);
					updateContactGroupList();
				}
					break;
				
				case MOTIFY_DEL_OK:{
					logger.d("jstxGroup...MOTIFY_DEL_OK....success");
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.MOTIFY_DEL_OK);
					eventListener.onSuccess(event.getGroupEntity());
					updateContactGroupList();
				}
					break;
				
				// A need-verify reply takes the failure branch and pops the listener queued under
				// MOTIFY_FIAILED, since nothing is queued under its own key.
				case MOTIFY_ADD_NEEDVERIFY: 
				case MOTIFY_FIAILED: {
					logger.d("jstxGroup...MOTIFY_FIAILED....success");
					String result = "修改失败";
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.MOTIFY_FIAILED);
					eventListener.onFaild(result);
				}
					break;
				case CREATE_GROUP_OK:{
					logger.d("jstxGroup...CREATE_GROUP_OK....success");
					GroupEntity groupEntity = event.getGroupEntity();
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CREATE_GROUP_OK);
					eventListener.onSuccess(groupEntity);
					updateContactGroupList();
				}
				break;
				case CREATE_GROUP_FAIL: {
					logger.d("jstxGroup...CREATE_GROUP_FAIL....failed");

					String result = "创建群组失败";
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CREATE_GROUP_FAIL);
					eventListener.onFaild(result);
				}
					break;
				case CREATE_GROUP_TIMEOUT:{
					logger.d("jstxGroup...CREATE_GROUP_TIMEOUT....timeout");
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CREATE_GROUP_TIMEOUT);
					eventListener.onTimeout();
				}
					break;
				case CHANGE_GROUP_INFO_OK:{
					logger.d("jstxGroup...CHANGE_GROUP_INFO_OK....success");
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_INFO_OK);
					// Besides the group list, this refreshes the session list and the session-side
					// group list, so a changed name or nickname is pushed to both.
					eventListener.onSuccess("success");
					updateContactGroupList();
					jstxSession.instance().updateSessionList();
					jstxSession.instance().updateContactGroupList();
				}
				break;
				case CHANGE_GROUP_INFO_FAILED: {
					logger.d("jstxGroup...CHANGE_GROUP_INFO_FAILED....failed");
					String result = "更改群组信息失败";
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_INFO_FAILED);
					eventListener.onFaild(result);
				}
					break;
				case CHANGE_GROUP_INFO_TIMEOUT: {
					logger.d("jstxGroup...CHANGE_GROUP_INFO_TIMEOUT....timeout");
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_INFO_TIMEOUT);
					eventListener.onTimeout();
				}
					break;
					
				case CHANGE_GROUP_MEMBER_ADD_SUCCESS: {
					logger.d("jstxGroup...CHANGE_GROUP_MEMBER_ADD_SUCCESS....success");
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_ADD_SUCCESS);
					eventListener.onSuccess(event.getGroupEntity());
					updateContactGroupList();
				}
					break;
				case CHANGE_GROUP_MEMBER_DEL_SUCCESS: {
					logger.d("jstxGroup...CHANGE_GROUP_MEMBER_DEL_SUCCESS....success");
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_DEL_SUCCESS);
					// Member removal and quit report an empty string, while member add reports the
					// updated group entity.
					eventListener.onSuccess("");
					updateContactGroupList();
				}
					break;
				case CHANGE_GROUP_MEMBER_QUIT_SUCCESS:{
					logger.d("jstxGroup...CHANGE_GROUP_MEMBER_QUIT_SUCCESS....success");
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_QUIT_SUCCESS);
					eventListener.onSuccess("");
					updateContactGroupList();
					
					// The session key is built with type 2, the value these files use for group
					// ids; that session is removed from the page and the session list is pushed
					// again.
					GroupEntity groupEntity = event.getGroupEntity();
					String skey = EntityChangeEngine.getSessionKey(groupEntity.getPeerId(), 2);
					jstxSession.instance().removeSessionJS(skey);
					jstxSession.instance().updateSessionList();
					
					
				}
					break;
				case CHANGE_GROUP_MEMBER_FAIL:{
					logger.d("jstxGroup...CHANGE_GROUP_MEMBER_FAIL....failed");
					String result = "更改群组人员失败";
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_FAIL);
					eventListener.onFaild(result);
					
				}
					break;
				case CHANGE_GROUP_MEMBER_TIMEOUT:{
					logger.d("jstxGroup...CHANGE_GROUP_MEMBER_TIMEOUT....timeout");
					EventListener eventListener = eventListenerQueue
							.popGroupInfoEvent(GroupEvent.Event.CHANGE_GROUP_MEMBER_TIMEOUT);
					eventListener.onTimeout();
				}
					break;
				// An update that no request queued a listener for: it only refreshes the session
				// views, then continues into default, which ends the switch.
				case GROUP_INFO_UPDATED:{
					logger.d("jstxGroup...GROUP_INFO_UPDATED....timeout");
					jstxSession.instance().updateSessionList();
					jstxSession.instance().updateContactGroupList();
				}
				default:
					break;
			}
		}
		/**
		 * Rebuilds the whole sorted group list as JSON and passes it to the page's
		 * jstx_unreq.GroupUpdated. With two groups the script is
		 * jstx_unreq.GroupUpdated([{...},{...}]); with none it is jstx_unreq.GroupUpdated([]).
		 */
		public void updateContactGroupList() throws JSONException{
			if(webview != null){
				logger.d("update GroupList");
				JSONArray groupList = new JSONArray();
				
				List<GroupEntity> groupEntityList = IMGroupManager.instance().getNormalGroupSortedList();

				for(GroupEntity groupEntity : groupEntityList) {
					// getGroupInfoJson catches its own JSONException, so every group still adds an
					// entry, possibly an empty or partly filled object.
					JSONObject groupInfo = jstxJSON.instance().getGroupInfoJson(groupEntity);
					groupList.put(groupInfo);
				}
				logger.e("groupList:" + groupList.toString());

				// The array's text is a valid JavaScript literal, so it is spliced straight into
				// the call. evaluateJavascript runs asynchronously and hands the script's result
				// to the callback, which only logs it.
				webview.evaluateJavascript("jstx_unreq.GroupUpdated("
						+ groupList.toString() + ")", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
						logger.d("GroupUpdated",s);
					}
				});
			}
		}
	
	
}

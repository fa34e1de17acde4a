/*
 * Converts IM entities (users, messages, groups and sessions) into the JSONObject shapes the page
 * consumes. The message and group converters embed user objects built by getUserInfoJson. User,
 * group and session objects also merge data looked up in the contact, group, session and unread
 * managers. A null entity gives an empty object after logging, and putOpt skips null values, so
 * missing fields are absent rather than null. User and group ids are session keys from
 * EntityChangeEngine, built with 1 for users and 2 for groups.
 */
package jstx;

import com.brivazo.tt.DB.entity.GroupEntity;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.SessionEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.UnreadEntity;
import com.brivazo.tt.imservice.manager.IMContactManager;
import com.brivazo.tt.imservice.manager.IMGroupManager;
import com.brivazo.tt.imservice.manager.IMMessageManager;
import com.brivazo.tt.imservice.manager.IMSessionManager;
import com.brivazo.tt.imservice.manager.IMUnreadMsgManager;
import com.brivazo.tt.protobuf.helper.EntityChangeEngine;
import com.brivazo.tt.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jstxJSON {
	private Logger logger = Logger.getLogger(jstxJSON.class);
	/**
	 * Singleton returned by instance(); the class holds no other state, so results depend only on
	 * the argument and the managers.
	 */
	private static jstxJSON inst = new jstxJSON();
	
	public static jstxJSON instance() {
		return inst;
	}

	public JSONObject getUserInfoJson(UserEntity userEntity) throws JSONException{
		JSONObject userInfo = new JSONObject();
		if(userEntity == null){
			logger.e("userEntity == null");
		}else{
			// The id is the user's session key rather than the raw peer id, so it matches the key
			// used for the session lookup below.
			userInfo.putOpt("id", EntityChangeEngine.getSessionKey(userEntity.getPeerId(), 1));
			userInfo.putOpt("account", userEntity.getRealName());
			userInfo.putOpt("avatar", userEntity.getAvatar());
			userInfo.putOpt("telephone", userEntity.getPhone());
			userInfo.putOpt("nick", userEntity.getMainName());
			userInfo.putOpt("ps", userEntity.getPs());
			// For any non-null user, getPinyinElement must be non-null, since both pinyin fields
			// read through it.
			userInfo.putOpt("fl", userEntity.getPinyinElement().tokenFirstChars);
			userInfo.putOpt("py", userEntity.getPinyinElement().pinyin);
			userInfo.putOpt("rmkname", userEntity.getRmkName());
			SessionEntity sessionEntity = IMSessionManager.instance().findSession(EntityChangeEngine.getSessionKey(userEntity.getPeerId(), 1));
			// With no session for this user, shield, top and shownick default to 0, so a non-null
			// user always carries these keys.
			if(sessionEntity == null){
				logger.e("没找到对应session信息, sid:" + userEntity.getPeerId());
				userInfo.putOpt("shield", 0);
				userInfo.putOpt("top", 0);
				userInfo.putOpt("shownick", 0);

			}else{
				userInfo.putOpt("shield", sessionEntity.getShield());
				userInfo.putOpt("top", sessionEntity.getIsTop());
				userInfo.putOpt("shownick", sessionEntity.getShownick());
			}
			userInfo.putOpt("InContact", userEntity.getIncontact());
		}
		return userInfo;
	}


	/**
	 * 仅时间用得到JSON
	 */
	public JSONObject getMessageInfoJsonOfTime(MessageEntity messageEntity) throws JSONException{
		JSONObject msgInfo = new JSONObject();
		if(messageEntity == null){
			logger.e("messageEntity == null");
		}else{
			JSONObject userInfo;
			logger.d("msgEntity:" + messageEntity);
			UserEntity userEntity = IMContactManager.instance().findContact(messageEntity.getFromId());
			userInfo = getUserInfoJson(userEntity);
			msgInfo.putOpt("sender", userInfo);
			msgInfo.putOpt("id", messageEntity.getMsgId());
			// Only the fields needed to place a time marker are sent; type is fixed at 14 whatever
			// the message's own type, and no content fields are added.
			msgInfo.putOpt("type", 14);
			msgInfo.putOpt("time", messageEntity.getCreated());
			msgInfo.putOpt("sid", messageEntity.getSessionID());
			msgInfo.putOpt("stype", messageEntity.getSessionType());
			msgInfo.putOpt("status", messageEntity.getStatus());
		}
		return msgInfo;
	}

	public JSONObject getMessageInfoJson(MessageEntity messageEntity) throws JSONException{
		JSONObject msgInfo = new JSONObject();
		if(messageEntity == null){
			logger.e("messageEntity == null");
		}else{
			JSONObject userInfo;
			logger.d("msgEntity:" + messageEntity);
			UserEntity userEntity = IMContactManager.instance().findContact(messageEntity.getFromId());
			userInfo = getUserInfoJson(userEntity);
			msgInfo.putOpt("sender", userInfo);
			msgInfo.putOpt("id", messageEntity.getMsgId());
			// Types come in pairs: 1 and 17 become page type 1, 2 and 18 become 2, and 3 and 19
			// become 3. A type-18 message, for example, yields "type":2 with audio fields. Any
			// other type gets no type or content keys, only sender, id and the common fields
			// below.
			if(messageEntity.getMsgType() == 1 || messageEntity.getMsgType() == 17  ){
				msgInfo.putOpt("type", 1);
				msgInfo.putOpt("text", messageEntity.getContent());
			}
			else if(messageEntity.getMsgType() == 2|| messageEntity.getMsgType() == 18){
				msgInfo.putOpt("type",2 );
				// With load status 7, a download is started and placeholder audio fields are sent.
				// The real length and file appear only when the message is converted again later.
				if(messageEntity.getLoadStatus() == 7){
					IMMessageManager.instance().downloadFile(messageEntity);
					msgInfo.putOpt("audiolength", 0);
					msgInfo.putOpt("audiofile","");
					msgInfo.putOpt("audiostate", 1);
				}else{
					
					// Otherwise the content is parsed as JSON and must contain length and httpurl;
					// content that is not JSON, or lacks either key, throws JSONException to the
					// caller.
					JSONObject extraContent = new JSONObject(messageEntity.getContent());
					msgInfo.putOpt("audiolength", extraContent.get("length"));
					msgInfo.putOpt("audiofile",extraContent.get("httpurl"));
					msgInfo.putOpt("audiostate", 1);
				}
			}else if(messageEntity.getMsgType() == 3 || messageEntity.getMsgType() == 19 ){
				msgInfo.putOpt("type", 3);
				// With load status 5, a download is started again and a fixed placeholder image
				// path is sent in place of the content.
				if(messageEntity.getLoadStatus() == 5){//imgLoadStatus failed
					IMMessageManager.instance().downloadFile(messageEntity);
					msgInfo.putOpt("text","../../images/i_noimg.png");
				}else{
					msgInfo.putOpt("text", messageEntity.getContent());					
				}
			}
			msgInfo.putOpt("time", messageEntity.getCreated());
			msgInfo.putOpt("sid", messageEntity.getSessionID());
			msgInfo.putOpt("stype", messageEntity.getSessionType());
			msgInfo.putOpt("status", messageEntity.getStatus());
		}
		return msgInfo;
	}
	
	public JSONObject getGroupInfoJson(GroupEntity groupEntity) {
		JSONObject groupInfo = new JSONObject();
		// JSONException is caught here rather than declared, so callers always get an object,
		// possibly partly filled if a put failed midway.
		try {
			if(groupEntity == null){
				logger.e("groupEntity == null");
			}else{
				
				groupInfo.putOpt("id", EntityChangeEngine.getSessionKey(groupEntity.getPeerId(), 2));
				groupInfo.putOpt("name", groupEntity.getMainName());
				groupInfo.putOpt("createid", EntityChangeEngine.getSessionKey(groupEntity.getCreatorId(), 1));
				JSONArray userInfoArray = new JSONArray();
				for(GroupEntity.GroupUserInfo groupUserInfo : groupEntity.getUserInfoList()){
					
					JSONObject userInfoTile = new JSONObject();

					// Members the contact manager cannot find are skipped, so users can hold fewer
					// entries than the group has members.
					UserEntity userEntity = IMContactManager.instance().findContact(groupUserInfo.getGroupUserId());
					if(userEntity == null){
						logger.e("userEntity == null");
						continue;
					}

					JSONObject userInfo = getUserInfoJson(userEntity);
					
					// An empty group nickname falls back to the user's main name; getGroupNick
					// must not return null here.
					if(groupUserInfo.getGroupNick().isEmpty()){
						userInfoTile.putOpt("groupnick", userEntity.getMainName() );
					}else{
						userInfoTile.putOpt("groupnick", groupUserInfo.getGroupNick() );						
					}
					userInfoTile.putOpt("user", userInfo);
					userInfoArray.put(userInfoTile);
				}
				groupInfo.put("users", userInfoArray);
				// As in getUserInfoJson, shield, top and shownick default to 0 when the group has
				// no session.
				SessionEntity sessionEntity = IMSessionManager.instance().findSession(EntityChangeEngine.getSessionKey(groupEntity.getPeerId(), 2));
				if(sessionEntity == null){
					groupInfo.putOpt("shield", 0);
					groupInfo.putOpt("top", 0);
					groupInfo.putOpt("shownick", 0);
				}else{
					groupInfo.putOpt("shield", sessionEntity.getShield());
					groupInfo.putOpt("top", sessionEntity.getIsTop());
					groupInfo.putOpt("shownick", sessionEntity.getShownick());
				}
				groupInfo.putOpt("InContact", groupEntity.getIncontact());

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return groupInfo;
	}

	public JSONObject getSessionInfoJson(SessionEntity sessionEntity) throws JSONException {
		JSONObject sessionInfo = new JSONObject();
		if(sessionEntity == null){
			logger.e("groupEntity == null");
		}else{
			sessionInfo.putOpt("id", sessionEntity.getSessionKey());
			// Peer type 1 is looked up as a user; any other value is treated as a group. An
			// unknown peer still yields an entry, with an empty name.
			if(sessionEntity.getPeerType() == 1){
				UserEntity userEntity = IMContactManager.instance().findContact(sessionEntity.getPeerId());
				if(userEntity == null){
					logger.e("can find peer ");
					sessionInfo.putOpt("name", "");
				}else{
					sessionInfo.putOpt("name", userEntity.getMainName());
				}
			}else{
				GroupEntity groupEntity = IMGroupManager.instance().findGroup(sessionEntity.getPeerId());
				if(groupEntity == null){
					logger.e("can not find group");
					sessionInfo.putOpt("name", "");
				}else{
					sessionInfo.putOpt("name", groupEntity.getMainName());
				}
			}
			sessionInfo.putOpt("type", sessionEntity.getPeerType());
			sessionInfo.putOpt("lastmsg", sessionEntity.getLatestMsgData());
			// The unread count is looked up by the same session key and defaults to 0 when there
			// is no unread record.
			UnreadEntity unreadEntity = IMUnreadMsgManager.instance().findUnread(sessionEntity.getSessionKey());
			if(unreadEntity == null){
				logger.e("can not find unreadSession");
				sessionInfo.putOpt("unreadcount", 0);
			}else{
				sessionInfo.putOpt("unreadcount", unreadEntity.getUnReadCnt());
			}
			sessionInfo.putOpt("top", sessionEntity.getIsTop());
			sessionInfo.putOpt("shield", sessionEntity.getShield());
			sessionInfo.putOpt("lasttime", sessionEntity.getUpdated());
		}
		return sessionInfo;
	}
}

/*
 * Uploads a recorded voice message's audio file and reports the outcome on EventBus.
 * onHandleIntent reads the AudioMessage from the intent and sends the file as the multipart part
 * "files" to the configured upload URL. On a 200 reply it stores the first fileId from the reply's
 * JSON as the message's audio path and posts AUDIO_UPLOAD_SUCCESS. Other outcomes post
 * AUDIO_UPLOAD_FAILD, except an encoding error, which posts nothing.
 */
package com.brivazo.tt.imservice.service;

import android.app.IntentService;
import android.content.Intent;

import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.entity.AudioMessage;
import com.brivazo.tt.imservice.event.MessageEvent;
import com.brivazo.tt.utils.Logger;
import com.brivazo.tt.utils.FileUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadAudioService extends IntentService {

	static private Logger logger= Logger.getLogger(LoadAudioService.class);
	
	public LoadAudioService() {
		super("LoadAudioService");
	}

	public LoadAudioService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioMessage messageInfo = (AudioMessage) intent.getSerializableExtra("com.brivazo.tt.upload.audio.intent");
		String filepath=messageInfo.getAudioPath();
		File file = FileUtil.createFile(filepath);
		logger.d("upload..."+filepath);
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.DFS_UPLOAD));
			
			MultipartEntityBuilder builder=MultipartEntityBuilder.create();
			// Browser-compatible mode writes only Content-Disposition headers for each part, as an
			// HTML form upload does.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addBinaryBody("files", file);
			
			HttpEntity mpEntity=builder.build();
				
			httpPost.setEntity(mpEntity);
			HttpResponse response = client.execute(httpPost);
			if(response.getStatusLine().getStatusCode()==200){
				// The reply body is read as UTF-8 text, and only after a 200 status.
				String result=EntityUtils.toString(response.getEntity(),"utf-8");
				logger.d("result = " + result);
				try {
					JSONObject msgObj=new JSONObject(result);
					// The expected reply is {"msgObj":[{"fileId":...}]}; a missing key or an empty
					// array throws JSONException and leads to the failure event.
					JSONArray filesObj=msgObj.getJSONArray("msgObj");
					JSONObject fileObj=filesObj.getJSONObject(0);
					String audioUrl= fileObj.getString("fileId");
					// The same object now carries the server's file id in place of the local path,
					// and listeners receive it that way.
					messageInfo.setAudioPath(audioUrl);
					EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.AUDIO_UPLOAD_SUCCESS,messageInfo));
				} catch (JSONException e) {
					e.printStackTrace();
					EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.AUDIO_UPLOAD_FAILD,messageInfo));
				}
			}else {
				logger.i("upload image faild,cause by result is empty/null");
				EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.AUDIO_UPLOAD_FAILD,messageInfo));
			}
		} catch (UnsupportedEncodingException e) {
			logger.d("UnsupportedEncodingException");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			logger.d("ClientProtocolException");
			e.printStackTrace();
			EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.AUDIO_UPLOAD_FAILD,messageInfo));
		} catch (IOException e) {
			logger.d("IOException");
			e.printStackTrace();
			EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.AUDIO_UPLOAD_FAILD,messageInfo));
		}
	}
}

/*
 * Downloads the file behind a received image or voice message and points the message at the local
 * copy. onHandleIntent takes the message from the intent. It builds the remote URL from the
 * configured download base plus a path taken from the content, and a local path under the app's
 * external-storage data directory. A new thread then does the HTTP GET, writes the file, rewrites
 * the message's content and load status, saves it through IMMessageManager and posts a sticky
 * PriorityEvent, so the handler returns before the download ends.
 */
package com.brivazo.tt.imservice.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.event.PriorityEvent;
import com.brivazo.tt.imservice.manager.IMMessageManager;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownService extends IntentService{

	static private Logger logger= Logger.getLogger(FileDownService.class);
	
	public FileDownService() {
		super("FileDownService");
	}

	public FileDownService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		MessageEntity messageInfo = (MessageEntity) intent.getSerializableExtra("com.brivazo.tt.download.file.intent");
		logger.e("需要判断消息状态...");
		String downURL=SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.DFS_DOWNLOAD);
		String content=messageInfo.getContent();
		// For message types other than 2, 3, 18 and 19 this stays empty, so the URL is only the
		// configured base.
		String subURL="";
		int audioLen=0;
		if(messageInfo.getMsgType()==3||messageInfo.getMsgType()==19){//图片文件
			subURL=content;//下载的文件url
		}else if(messageInfo.getMsgType()==2||messageInfo.getMsgType()==18){//语音文件
			try {
				// Voice content is JSON with "httpurl" and "length"; if parsing fails, audioLen
				// stays 0, and subURL stays empty unless "httpurl" was read before the error.
				JSONObject json=new JSONObject(content);
				subURL=json.getString("httpurl");
				audioLen=json.getInt("length");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String urlStr=downURL+subURL;
		String SDCard = Environment.getExternalStorageDirectory()+"/Android/data/"+getPackageName();
		// Only the last path segment is kept: "a/b/c.jpg" gives "messagePics/c.jpg", and a path
		// with no slash (index -1 + 1 = 0) is used whole.
		String pathName = "messagePics/"+subURL.substring(subURL.lastIndexOf("/")+1);
		logger.d("下载到本地地址："+SDCard  + "/" + pathName);
		// audioLen is assigned more than once, so the anonymous thread needs this final copy to
		// capture it.
		final int finalLength = audioLen;
		// Running on its own thread lets each intent return at once, so downloads from several
		// intents can overlap.
		new Thread(){
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(urlStr);
				HttpResponse response;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					// An error status (404, 500) carries no file: nothing is saved or marked loaded.
					if (is != null && response.getStatusLine().getStatusCode() == 200) {
						File mfile=new File(SDCard, pathName);
						// An existing file is reused without reading the response body, but the
						// request has still been sent.
						if (!mfile.exists()) {
							String SDDir=SDCard+"/messagePics";
							File dir=new File(SDDir);
							dir.mkdirs();
							
							mfile.createNewFile();
							fileOutputStream = new FileOutputStream(mfile);
							
							// Copies in 1024-byte chunks until read returns -1 at end of stream.
							byte[] buf = new byte[1024];
							int ch;
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
							}
							logger.e("下载完成");
							if(messageInfo.getMsgType()==3||messageInfo.getMsgType()==19){//图片文件
								messageInfo.setLoadStatus(6);
								messageInfo.setContent(SDCard + "/" + pathName);
							}else if(messageInfo.getMsgType()==2||messageInfo.getMsgType()==18){//语音文件
								// Voice content keeps the same JSON keys, with "httpurl" now the
								// local path and the length carried over, so readers parse it as
								// before.
								messageInfo.setLoadStatus(3);
								JSONObject audioObj=new JSONObject();
								audioObj.put("httpurl", SDCard + "/" + pathName);
								audioObj.put("length", finalLength);
								String audioContent=audioObj.toString();
								messageInfo.setContent(audioContent);
							}
						}else{
							logger.e("文件已存在");
							if(messageInfo.getMsgType()==3||messageInfo.getMsgType()==19){//图片文件
								messageInfo.setLoadStatus(6);
								messageInfo.setContent(SDCard + "/" + pathName);
							}else if(messageInfo.getMsgType()==2||messageInfo.getMsgType()==18){//语音文件
								JSONObject audioObj=new JSONObject();
								try {
									audioObj.put("httpurl", SDCard + "/" + pathName);
									audioObj.put("length", finalLength);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								messageInfo.setLoadStatus(3);
								messageInfo.setContent(audioObj.toString());
							}
						}
						// The update and event happen whether the file was downloaded or already
						// present, but only when the response was 200 with a content stream.
						IMMessageManager imMessageManager=IMMessageManager.instance();
						imMessageManager.updateMessage(messageInfo);
						PriorityEvent notifyEvent=new PriorityEvent();
						notifyEvent.setEvent(PriorityEvent.Event.MSG_RECEIVED_MESSAGE_UPDATE);
						notifyEvent.setMessageEntity(messageInfo);
						// Posted sticky so a subscriber that registers later still receives the
						// latest update.
						EventBus.getDefault().postSticky(notifyEvent);
					}
					// no stream is opened when the file already exists or there is no content
					if (fileOutputStream != null) {
						fileOutputStream.flush();
						fileOutputStream.close();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A copy cut off midway leaves no partial file to be taken for the whole one later.
					if (fileOutputStream != null) {
						// fileOutputStream is set only after this run created the file, so a file
						// that already existed is never deleted here.
						new File(SDCard, pathName).delete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The output stream may already be closed above; closing a FileOutputStream
					// again has no effect.
					try {
						if (is != null) {
							is.close();
						}
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

}

/*
 * Runs an embedded HTTP server on a fixed port that serves a bundled web page with its assets,
 * lists and streams saved offline pages and uploaded entries recorded in the app database, accepts
 * multipart uploads and deletes a restricted set of files. onStartCommand runs startServer on a
 * daemon thread, which registers every route, listens and broadcasts whether the port opened. The
 * folder routes share state: /folder/list rebuilds fileMd5Map, /folder/list/md5/ fills md5FileMap
 * with one folder's entries, and /folder/download/md5/ only finds files recorded there, so a
 * client must call them in that order. Uploads stream through one shared FileUploadHolder, which
 * the progress route also reads. A Messenger backed by a HandlerThread relays messages to
 * whichever client registered a reply Messenger.
 */
package com.dalteria.myreader.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.app.LogHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.FileType;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.MD5Utils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.ZipUtil;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServerService extends Service {

    /**
     * Also used as the name of the HandlerThread created in onCreate.
     */
    private final String TAG = "WebServerService";
    /**
     * The port requested from listen; startServer reports the port the socket actually bound in
     * its broadcast.
     */
    public static final int HTTP_PORT = 61666;
    
    /**
     * One core thread and at most one thread, idle timeout 60 s, unbounded queue. onStartCommand
     * clears and shuts it down on a cancel request, and stopService only stops the service while
     * its queue is empty.
     */
    protected ThreadPoolExecutor executor;
    /**
     * Read by doListDllFiles to find the folder pages are saved into.
     */
    protected SharedPreferences sharedPreferences;

    public static final String ACTION_START_DOWNLOAD = "com.dalteria.myreader.services.action.START_DOWNLOAD";
    /**
     * Also sent as the broadcast action when the server fails to listen.
     */
    public static final String ACTION_STOP_WEB_SERVICE = "com.dalteria.myreader.services.action.STOP_WEB_SERVICE";
    /**
     * Also sent as the broadcast action after the server listens, with the bound port in
     * EXTRA_DATA.
     */
    public static final String ACTION_START_WEB_SERVICE = "com.dalteria.myreader.services.action.START_WEB_SERVICE";

    /**
     * Content types below are picked by file extension in getContentTypeByResourceName for bundled
     * assets.
     */
    public static final String TEXT_CONTENT_TYPE = "text/html;charset=utf-8";
    public static final String BINARY_CONTENT_TYPE = "application/octet-stream";
    public static final String CSS_CONTENT_TYPE = "text/css;charset=utf-8";
    public static final String JS_CONTENT_TYPE = "application/javascript";
    public static final String PNG_CONTENT_TYPE = "application/x-png";
    public static final String JPG_CONTENT_TYPE = "application/jpeg";
    public static final String SWF_CONTENT_TYPE = "application/x-shockwave-flash";
    public static final String WOFF_CONTENT_TYPE = "application/x-font-woff";
    public static final String TTF_CONTENT_TYPE = "application/x-font-truetype";
    public static final String SVG_CONTENT_TYPE = "image/svg+xml";
    public static final String MP3_CONTENT_TYPE = "audio/mp3";
    public static final String MP4_CONTENT_TYPE = "video/mpeg4";
    public static final String EOT_CONTENT_TYPE = "image/vnd.ms-fontobject";
    
    /**
     * Reply target learned from msg.replyTo of a message with what 17; while it is null, every
     * other message is dropped.
     */
    private Messenger mActivityMessenger;
    /**
     * Wraps handler; its binder is what onBind returns, so bound clients send their messages to
     * handler.
     */
    private Messenger mServiceMessenger;
    private Handler handler;
    /**
     * Routes are added in startServer, and both this and mAsyncServer are stopped in onDestroy.
     */
    private AsyncHttpServer server = new AsyncHttpServer();
    private AsyncServer mAsyncServer = new AsyncServer();
    
    /**
     * Maps md5 to a JSON description of a registered folder, rebuilt from scratch on each
     * /folder/list call; the LinkedHashMap keeps the query order (_id descending) when serialized.
     */
    private Map<String,JSONObject> fileMd5Map = new LinkedHashMap<String, JSONObject>();
    /**
     * Maps md5 to a file or folder found by /folder/list/md5/; /folder/download/md5/ looks files
     * up only here, and /folder/list clears it.
     */
    private Map<String, File> md5FileMap = new HashMap<String,File>();
    
    /**
     * Used both as JSON keys and, for md5, as the column name in queryUploadFile's filter.
     */
    public static final String FILESERVER_MD5 = "md5";
    public static final String FILESERVER_PATH = "path";
    public static final String FILESERVER_NAME = "name";
    public static final String FILESERVER_SIZE = "size";
    public static final String FILESERVER_LENGTH = "length";
    
    @Override
    public void onCreate() {
    	// Single worker, so queued tasks would run one at a time in submission order.
    	executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// Messages are handled on this dedicated looper thread rather than the main thread;
    	// onDestroy quits its looper.
    	HandlerThread handlerThread = new HandlerThread(TAG);
    	handlerThread.start();
    	
    	handler = new Handler(handlerThread.getLooper()){
    		@Override
			public void handleMessage(Message msg) {
    			// Handshake: stores the sender's reply Messenger when given and answers with what
    			// 18 and arg1 set to arg1 + arg2, for example arg1 2 and arg2 3 reply with 5.
    			if(msg.what == 17){
        			if(msg.replyTo!=null){
        				mActivityMessenger = msg.replyTo;
        			}
        			// This is the Handler's own no-argument obtainMessage, not the service method
        			// obtainMessage(String).
        			Message message=obtainMessage();
        			message.what=18;
        			message.arg1=msg.arg1+msg.arg2;
        			try {
        				mActivityMessenger.send(message);
        			} catch (RemoteException e) {
        				e.printStackTrace();
        			}
        		}else{
					try {
						// A copy is sent because the message being dispatched is still marked in
						// use by the looper.
						Message newMsg = Message.obtain(msg);
						if (mActivityMessenger != null) {
							mActivityMessenger.send(newMsg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
        			
        		}
        		
    		}
    	};
    	mServiceMessenger=new Messenger(handler);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Binding hands out the Messenger, so all client communication goes through handler's
    	// message codes.
    	return mServiceMessenger.getBinder();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// Either cancel extra clears pending tasks and shuts the executor down; after the clear
    	// the queue is empty, so stopService then calls stopSelf.
    	if( "true".equals(intent.getStringExtra("USER_CANCELLED")) 
    			|| "true".equals(intent.getStringExtra("USER_CANCELLED_ALL")) ){
    		executor.getQueue().clear();
    		// A shut-down executor accepts no more tasks; only a new service instance gets a fresh
    		// one from onCreate.
    		executor.shutdownNow();
    		stopService();
    		return Service.START_NOT_STICKY;
    	}

    	String action = intent.getAction();
    	if( ACTION_START_WEB_SERVICE.equals(action) ){
    		// listen runs off the calling thread; its outcome reaches the app only through the
    		// broadcast sent at the end of startServer.
    		Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					startServer();
				}
			});
    		thread.setDaemon(true);
    		thread.setName("StartService");
    		thread.start();
    	}else if( ACTION_STOP_WEB_SERVICE.equals(action) ){
    		// stopSelf leads to onDestroy, which stops the socket loop and the HTTP server.
    		stopSelf();
    	}

    	return Service.START_NOT_STICKY;
    }
    
    private void startServer(){
    	//定义options请求的处理方法
		//服务器允许所有方式请求，对于options请求的javascript允许cors跨域
		server.addAction("OPTIONS", "[\\d\\D]*", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				// The route is registered for OPTIONS only, so every preflight gets CORS headers
				// with the method list and a one-day max age, then an empty 200 body.
				if("OPTIONS".equalsIgnoreCase( request.getMethod()) ){
					addCorsHeaders(response, true);
					response.setContentType("application/json;charset=utf-8");
					response.code(200);
					response.send("");
				}
				response.setContentType("application/json;charset=utf-8");
				LogHandler.debug( String.format("收到请求数据：method=%s,query=%s", request.getMethod(), request.getQuery()) );
			}
		});
		
    	//定义静态资源请求处理方法
    	HttpServerRequestCallback cb = new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				// Asset lookup maps the request path onto the bundled wifi/ folder.
				sendResources(request, response);
			}
    	};
    	
    	// Only these three prefixes are served from assets; other paths fall through to the routes
    	// below.
    	server.get("/images/.*", cb);
    	server.get("/scripts/.*", cb);
    	server.get("/css/.*", cb);
    	
		//定义根目录请求处理方法
		server.get("/", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				try {
					// The whole index page is read into memory per request; a read failure is
					// reported and answered with 500.
					response.send(getIndexContent());
				} catch (IOException e) {
					e.printStackTrace();
					CrashHandler.getInstance().handleException(e);
					response.code(500).end();
				}
			}
		});
		
		// Lists every registered upload entry, files and folders alike, as a JSON array.
		server.get("/files", new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				doQueryFiles(resp);
			}
		});

		// Shares its handler with /file/list: a file header browses a folder, otherwise a page of
		// saved offline records is returned.
		server.get("/dll/export/list", new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				try {
					doListDllFiles(req, resp);
				} catch (IOException e) {
					CrashHandler.getInstance().handleException(e);
					resp.code(500).end();
				}
			}
		});

		// Same behaviour as /dll/export/list.
		server.get("/file/list", new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				try {
					doListDllFiles(req, resp);
				} catch (IOException e) {
					CrashHandler.getInstance().handleException(e);
					resp.code(500).end();
				}
			}
		});
		
		// Clearing md5FileMap here means download keys from earlier folder listings stop working
		// until the folder is listed again.
		server.get("/folder/list", new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				fileMd5Map.clear();
				md5FileMap.clear();
				List<Mr_FileServer> fileList = queryUploadFiles(null);

				for (int i = 0; i < fileList.size(); i++) {
					try {
						Mr_FileServer fileServer = fileList.get(i);
						// Only records with a name and a location that is an existing directory
						// enter the map; a stored md5 is reused and hashed from disk only when
						// empty.
						if (!StringUtils.isEmpty(fileServer.getName()) && !StringUtils.isEmpty(fileServer.getLocation())) {
							File file = new File(fileServer.getLocation());
							if (file.isDirectory() && file.exists()) {
								String md5 = fileServer.getFileMD5();
								if (StringUtils.isEmpty(md5)) {
									md5 = MD5Utils.encryptFileFast(file);
								}
								JSONObject obj = jsonFileObject(fileServer, file, md5);
								// Two records with the same md5 share one key, so the later one in
								// _id descending order replaces the earlier.
								fileMd5Map.put(md5, obj);
							}
						}
					} catch (Exception e) {
						// A failing record is logged and skipped so the rest of the list is still
						// returned.
						CrashHandler.getInstance().handleException(e);
					}
				}
				resp.send( new Gson().toJson(fileMd5Map) );
			}
		});


		String pattern = "/folder/list/md5/.*";
		server.get(pattern, new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				String path = req.getPath();
				// The md5 is whatever follows the prefix and is used without URL decoding, unlike
				// the download route.
				String md5 = path.replace("/folder/list/md5/", "");
				JSONObject jsonObject = fileMd5Map.get(md5);
				try {
					// 404 when the md5 was not produced by the latest /folder/list or its folder
					// has since been removed.
					if (jsonObject == null || !new File(jsonObject.getString(FILESERVER_PATH)).exists()) {
						resp.code(404).send("Not found!"+md5+","+jsonObject);
						return;
					}

					File parentFile = new File(jsonObject.getString(FILESERVER_PATH));
					// listFiles gives null when the path is not a readable directory, answered
					// with 403.
					File[] files = parentFile.listFiles();
					if (files == null) {
						resp.code(403).send("Not found!"+parentFile);
						return;
					}

					JSONArray jsonArray = new JSONArray();
					// Every direct child is hashed on each call, which can take a while for large
					// folders.
					for( File file : files ){
						String fileMD5 = MD5Utils.encryptFileFast(file);
						JSONObject jsonObj = jsonFileObject(file, fileMD5);
						jsonArray.put(jsonObj);

						// Entries are added without clearing, so keys from other folders listed
						// since the last /folder/list stay valid.
						md5FileMap.put(fileMD5,file);
					}
					resp.send(jsonArray.toString());
				}catch (Exception e){
					LogHandler.error(e);
					resp.code(500).end();
				}
			}
		});


		String pattern2 = "/folder/download/md5/.*";
		server.get(pattern2, new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				String path = req.getPath();
				String md5 = path.replace("/folder/download/md5/", "");

				try {
					// Decoded before lookup, so percent-escaped keys still match the stored md5.
					md5 = URLDecoder.decode(md5, "utf-8");
					File file = md5FileMap.get(md5);
					if (file == null || !file.exists()) {
						resp.code(404).send("Not found!"+md5);
						return;
					}
					// A file is streamed as an attachment; a folder is first zipped into the
					// backup download folder under the folder's name.
					if (file.isFile()) {
						resp.getHeaders().add("Content-Disposition", "attachment;filename=" + file.getName());
						resp.sendFile(file);
					}else if (file.isDirectory()) {
						//压缩文件夹
						String zipPath = DirectoryHelper.getDownloadDir("backup") + file.getName() + ".zip";
						ZipUtil.zip(file.getPath(), zipPath);
						File outFile = new File(zipPath);
						resp.getHeaders().add("Content-Disposition", "attachment;filename=" + outFile.getName());
						resp.sendFile(outFile);
						// deleteOnExit only registers the zip for removal when the VM exits; it
						// stays on disk until then.
						outFile.deleteOnExit();
					}
				} catch (Exception e) {
					e.printStackTrace();
					resp.code(500).end();
				}

			}
		});
		
		
		// The last path segment is the offline record _id, for example /dll/export/42 exports
		// record 42.
		server.get("/dll/export/.*", new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				try {
					doExportDllFiles(req, resp);
				} catch (IOException e) {
					LogHandler.debug("文件下载失败："+e.getMessage());
					CrashHandler.getInstance().handleException(e);
					resp.code(500).end();
				}
			}
		});
		
		// The body is cast to a URL-encoded form; a _method field equal to delete, in any case,
		// tunnels a delete through POST.
		server.post("/files/.*", new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				UrlEncodedFormBody requestBody = (UrlEncodedFormBody)req.getBody();
				Multimap form = requestBody.get();
				String method = form.getString("_method");
				if( "delete".equalsIgnoreCase(method) ){
					try {
						doDeleteFiles(req, resp);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Any other _method value leaves the entry untouched and ends with an empty
				// response.
				resp.end();
			}
		});
		
		// The remainder of the path is the md5 of a registered upload entry.
		server.get("/files/.*", new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				doDownloadFiles(req, resp);
			}
		});
		
		//上传文件
		server.post("/files", new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req,AsyncHttpServerResponse resp){
				// The multipart body is handled incrementally by callbacks set in doUploadFiles.
				doUploadFiles(req, resp);
			}
		});
		
        server.get("/progress/.*", new HttpServerRequestCallback(){
            @Override
            public void onRequest(AsyncHttpServerRequest req,final AsyncHttpServerResponse resp){
                String path = req.getPath();
                // The page sends the name through encodeURIComponent.
                path = Uri.decode(path.replace("/progress/", ""));
                JSONObject json = new JSONObject();
                // Only the name of the upload currently held matches; any other name gets an empty
                // JSON object.
                if( path.equals(fileUploadHolder.fileName) ){
                    try {
                        json.put("fileName", fileUploadHolder.fileName);
                        json.put("size", fileUploadHolder.totalSize);
                        // Progress is 1.0 when no output stream is open (finished, rejected or
                        // never started) and 0.1 while writing; it is not a measured fraction.
                        json.put("progress", fileUploadHolder.fileOutPutStream==null?1.0:0.1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                resp.send(json);
            }
        });


		server.get("/LogCat", new HttpServerRequestCallback(){
			@Override
			public void onRequest(AsyncHttpServerRequest req, final AsyncHttpServerResponse resp){
				try {
					// Reads the whole log file of the current day; a missing file raises
					// IOException and gets 404.
					File logcatFile = new File(DirectoryHelper.getLogsFolder(), getLogcatNameToday() );
					String content = FileUtils.readFileToString(logcatFile, "utf-8");
					resp.send(content);
				} catch (IOException e) {
					CrashHandler.getInstance().handleException(e);
					resp.code(404).end();
				}
			}
		});
		
    	// On success the broadcast carries the bound port; on failure it carries 0 and the stop
    	// action, so receivers tell the cases apart by action.
    	AsyncServerSocket asyncServerSocket = server.listen(mAsyncServer, HTTP_PORT);
    	if( asyncServerSocket!=null && asyncServerSocket.getLocalPort()>0 ){
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(ACTION_START_WEB_SERVICE);
    		broadcastIntent.putExtra("EXTRA_DATA", asyncServerSocket.getLocalPort());
    		broadcastIntent.putExtra("EXTRA_TEXT", "服务启动成功，端口:"+asyncServerSocket.getLocalPort());
    		sendBroadcast(broadcastIntent);
        	LogHandler.debug("正在运行,服务端口是:"+asyncServerSocket.getLocalPort());
    	}else{
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(ACTION_STOP_WEB_SERVICE);
    		broadcastIntent.putExtra("EXTRA_DATA", 0);
    		broadcastIntent.putExtra("EXTRA_TEXT", "服务启动失败");
    		sendBroadcast(broadcastIntent);
        	LogHandler.debug("服务启动失败!");
    	}
    }
    
    /**
     * Yields a name of the form MyReader.logcat.yyyyMMdd.log for the current day.
     */
    protected String getLogcatNameToday(){
    	return String.format("MyReader.logcat.%s.log", DateUtils.getCurrentDate("yyyyMMdd"));
    }

	/**
	 * isNumeric accepts digits only, so "-1", "" and null fall back to the default, while a digit
	 * string beyond int range such as "99999999999" makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private int toInt(String value, int defaultValue) {
		return StringUtils.isNumeric(value)?Integer.valueOf(value):defaultValue;
	}
    
	/**
	 * 文件浏览器
	 * @param req
	 * @param resp
	 * @throws IOException 
	 */
	private void doListDllFiles(AsyncHttpServerRequest req, AsyncHttpServerResponse resp) throws IOException {
		// The directory to browse comes from a request header named file, not from the query
		// string.
		String dir = req.getHeaders().get("file");
		if( StringUtils.isNotEmpty(dir) && new File(dir).exists() ){
			List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
			// Only folders of saved pages are listed: the offline folder, or the folder pages are
			// saved into (the parent of the temporary save folder, the custom one when set).
			String dirPath = new File(dir).getCanonicalPath() + File.separator;
			String offlineFolder = new File(DirectoryHelper.getOfflineFolder()).getCanonicalPath() + File.separator;
			String saveFolder = new File(DirectoryHelper.getOfflineDestTmpFolder(sharedPreferences)).getParentFile().getCanonicalPath() + File.separator;
			// A directory outside both folders is treated like an unreadable one and gets 403.
			File[] listedFiles = dirPath.startsWith(offlineFolder) || dirPath.startsWith(saveFolder) ? new File(dir).listFiles() : null;
			if (listedFiles == null) {
				resp.code(403).send("Not found!"+dir);
				return;
			}
			for( File f: listedFiles ){
				Map<String, String> map = new HashMap<String, String>();
				map.put(FILESERVER_NAME, f.getName());
				map.put(FILESERVER_PATH, f.getCanonicalPath());
				map.put(FILESERVER_LENGTH, String.valueOf(f.length()));
				maps.add(map);
			}
			resp.send( new Gson().toJson(maps) );
			return;
		}
		
		// page and size headers default to 0 and 500; the offset is page * size, for example page
		// 2 with size 50 skips 100 rows.
		int page = toInt(req.getHeaders().get("page"), 0);
		int size = toInt(req.getHeaders().get("size"), 500);
		
		// In MessageFormat a doubled quote yields one quote, so the filter reads (state = '0' or
		// state = '3'), newest _id first.
		String sql = String.format("select %s from %s where %s order by %s DESC limit %s offset %s",
				sFormat("%s,%s,%s,%s,%s", "_id", "title", "url", "foldersize", "file_location"),
				Mr_Offline.TABLE_NAME,
				format("({0} = ''{1}'' or {0} = ''{2}'')", "state", "0", "3"),
				"_id",
				size,
				page * size
		);
		List<Map<String,String>> listOfflines = getDatabase().dbQuery(sql);
		for( Map<String, String> map : listOfflines ){
			// Each location is replaced by its parent, the folder holding the saved page.
			File file = new File(map.get("file_location"));
			map.put("file_location", file.getParent());
		}
		
		resp.send(new Gson().toJson(listOfflines));
		
	}

	private void doExportFolder(AsyncHttpServerRequest req, AsyncHttpServerResponse resp) {
		req.getPath().substring(6);
	}
	
	private void doExportDllFiles(AsyncHttpServerRequest req, AsyncHttpServerResponse resp) throws IOException {
        //clear
		File tempFolder = new File(DirectoryHelper.getDownloadDir(), "backup");
		if( !tempFolder.exists() ){
			tempFolder.mkdirs();
		}
		// The backup folder is emptied before every export, removing zips left by earlier exports.
		FileUtils.cleanDirectory(tempFolder);
		
		// Everything after the last slash is the id; a path ending in a slash gives an empty id
		// and a 404.
		String id = req.getPath().substring( req.getPath().lastIndexOf("/") +1 );
		Mr_Offline dll_offline = selectOfflineById(id);
		LogHandler.debug("selectOfflineById:"+dll_offline);
		if( dll_offline== null || !new File(dll_offline.getLocation()).exists() ){
			resp.code(404).send("File Not found!"+req.getPath()+", Id="+id);
			return;
		}
		LogHandler.debug("dll_offline:"+dll_offline);
		// The whole folder containing the saved page is exported, not only the page file.
		File sourceFolder = new File(dll_offline.getLocation()).getParentFile();

		//save dll_offline to folder
		FileWriter fw1 = new FileWriter(new File(sourceFolder, "dll_offline.sql"));
		try {
			// The record is turned into CSV, then Base64 without line breaks, and written into the
			// source folder so it is zipped with the page.
			fw1.write(Base64.encodeToString(CsvUtil.mapToCsv(dll_offline.getAttributeMap()).getBytes(),Base64.NO_WRAP));
		} finally {
			IOUtils.closeQuietly(fw1);
		}
		
		//find dll task
		LogHandler.debug("dll_tasklist:"+dll_offline);
		// The task record is matched by the page URL and is optional; without one no
		// dll_tasklist.sql is written.
		Mr_TaskList dll_tasklist = MyReaderHelper.findTaskListByUrl(getBaseContext(), dll_offline.getUrl());
		if (dll_tasklist != null) { //save dll_tasklist to folder
			FileWriter fw = new FileWriter(new File(sourceFolder, "dll_tasklist.sql"));
			try {
				fw.write(Base64.encodeToString(CsvUtil.mapToCsv(dll_tasklist.getAttributeMap()).getBytes(), Base64.NO_WRAP));
			} finally {
				IOUtils.closeQuietly(fw);
			}
		}

		// Characters invalid in a path are replaced by spaces, and the zip is named folder +
		// ".dll.zip".
		String suffixFolderName = PatternUtils.replaceInvalidPath(sourceFolder.getName(), " ");
		File zippedFile = new File(tempFolder, suffixFolderName + ".dll.zip");
		LogHandler.debug("ZipUtil.zip:"+zippedFile);
		ZipUtil.zip(sourceFolder.getCanonicalPath(), zippedFile.getCanonicalPath());
		LogHandler.debug("attachment:"+zippedFile.getName());
		resp.getHeaders().add("Content-Disposition", "attachment;filename=" + zippedFile.getName());
		resp.sendFile(zippedFile);
		zippedFile.deleteOnExit();
	}

	/**
	 * 添加跨域请求支持CORS
	 * @param resp
	 * @param isJsonp
	 */
	private void addCorsHeaders(AsyncHttpServerResponse resp, boolean isJsonp) {
		// With isJsonp true the allowed methods and a max age of 86400 seconds (one day) are added
		// as well.
		resp.getHeaders().add("Accept", "application/json;charset=utf-8, text/plain;charset=utf-8, */*;charset=utf-8");
		resp.getHeaders().add("Access-Control-Allow-Origin", "*");//允许所有跨域
		resp.getHeaders().add("Access-Control-Allow-Headers", "Content-Type, Access-Control-Allow-Headers, Authorization, X-Requested-With");
		if (isJsonp) {
			resp.getHeaders().add("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
			resp.getHeaders().add("Access-Control-Max-Age", "86400");
		}
	}

	/**
	 * Returns the first row matching the md5, which is the highest _id because queryUploadFiles
	 * sorts descending; null when none match.
	 */
	private Mr_FileServer queryUploadFile(final String md5){
		Map<String,String> params = new HashMap<String,String>();
		params.put(FILESERVER_MD5, md5);
		List<Mr_FileServer> fileServers = queryUploadFiles(params);
		if (fileServers != null && fileServers.size() > 0) {
			return fileServers.get(0);
		}
		return null;
	}

	private Mr_Offline selectOfflineById(final String id) {
		// The id is bound as a selection argument rather than concatenated into the SQL.
		StringBuffer selection = new StringBuffer( mFormat("({0} = ?) ","_id") );
		String[] selectionArgs = new String[]{ id };
		List<Map<String, String>> listOfflines = getDatabase().dbQuery(Mr_Offline.TABLE_NAME, selection, selectionArgs, "");
		if(listOfflines != null && !listOfflines.isEmpty() ){
			return new Mr_Offline(listOfflines.get(0));
		}
		return null;
	}
	
	/**
	 * 
	 * @param queryParams 附加的等值查询条件（字段名 = 值），以AND连接
	 * @return
	 */
	private List<Mr_FileServer> queryUploadFiles(Map<String,String> queryParams){
		// Base filter is state = 0 and req_type <> 1; rows saved by doUploadFiles set req_type 1
		// and are therefore left out.
		String format = mFormat( "({0} = ?) and ({1} <> 1)", "state", "req_type" );
		StringBuffer selection = new StringBuffer( format );
		String[] selectionArgs = new String[]{"0"};
		String sortOrder = mFormat( "{0} {1}", "_id", "DESC" );
		if (queryParams != null && queryParams.size() > 0) {
			for (Map.Entry<String, String> e : queryParams.entrySet()) {
				// Each extra condition is ANDed on, and its value appended to the arguments in the
				// same order as its placeholder.
				selection.append(mFormat(" and ({0} = ?)", e.getKey()));
				selectionArgs = JavaUtils.append(selectionArgs, e.getValue());
			}
		}

		List<Map<String, String>> listOfflines = getDatabase().dbQuery(Mr_FileServer.TABLE_NAME, selection, selectionArgs, sortOrder);
		List<Mr_FileServer> serverFiles = new ArrayList<Mr_FileServer>();
		for (int index = 0; index < listOfflines.size(); index++) {
			Map<String, String> map = listOfflines.get(index);
			serverFiles.add( new Mr_FileServer(map) );
		}
    	return serverFiles;
    }

	private String getIndexContent() throws IOException{
		BufferedInputStream bufferedInputStream = null;
    	try {
			// The page is read in 10 KB chunks into memory and decoded as UTF-8; a read error is
			// rethrown so the route answers 500.
			bufferedInputStream = new BufferedInputStream(getAssets().open("wifi/index.html"));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[10*1024];
			int available = 0;
			while( (available=bufferedInputStream.read(buffer))>0 ){
				bos.write(buffer, 0, available);
			}
			return new String(bos.toByteArray(), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally{
			if( bufferedInputStream!=null ){
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    private void sendResources(AsyncHttpServerRequest request, AsyncHttpServerResponse response){
    	BufferedInputStream bufferedInputStream = null;
    	try {
    		String resourceName=request.getPath().replace("%20", " ");
    		if( resourceName.startsWith("/") ){
    			resourceName = resourceName.substring(1);
    		}
    		// A query part is cut off so the asset name ends at the extension.
    		if( resourceName.indexOf("?")>0 ){
    			resourceName = resourceName.substring(0,resourceName.indexOf("?"));
    		}
    		
    		// An unknown extension leaves the content type unset.
    		if( !TextUtils.isEmpty( getContentTypeByResourceName(resourceName)) ){
    			response.setContentType( getContentTypeByResourceName(resourceName) );
    		}
    		
    		bufferedInputStream = new BufferedInputStream(getAssets().open("wifi/"+resourceName));
    		// available() is used as the content length, relying on the asset stream reporting its
    		// full remaining size; a missing asset throws IOException and gets 404.
    		response.sendStream(bufferedInputStream, bufferedInputStream.available());
		} catch (IOException e) {
			e.printStackTrace();
			response.code(404).end();
		}
    }
    
    /**
     * format and mFormat both use MessageFormat, where {0} is a placeholder and a single quote
     * must be doubled; sFormat uses printf-style %s instead.
     */
    public String format(String pattern, Object...arguments){
    	return MessageFormat.format(pattern, arguments);
    }
    
    public String mFormat(String pattern, Object...arguments){
    	return MessageFormat.format(pattern, arguments);
    }
    
    public String sFormat(String pattern, Object...arguments){
    	return String.format(pattern, arguments);
    }
    
    public String getStr(int a){
    	return String.valueOf(a);
    }
    
    /**
     * Posts what 7 with the URL to the service's own handler, which forwards a copy to the
     * registered client if there is one.
     */
    public void obtainMessage(String url){
    	try {
    		Message message = handler.obtainMessage();
    		message.what=7;
    		message.obj=url;
			mServiceMessenger.send(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void stopService(){
    	// Stops only when no task is waiting; otherwise the service keeps running.
    	if (executor.getQueue().isEmpty()) {
    		stopSelf();
    	}
    }
    
    @Override
    public void onDestroy() {
    	// Stops the socket loop, the HTTP server and the handler thread's looper, in that order.
    	if( mAsyncServer!=null ){
    	    mAsyncServer.stop();
        }
    	if (server != null) {
    		server.stop();
		}
    	if (handler != null) {
    		handler.getLooper().quit();
    	}
    	super.onDestroy();
    }
    
    private DataBaseProxy getDatabase() {
    	return DataBaseProxy.getInstance(this);
    }
    
    private String getContentTypeByResourceName(String resourceName){
    	// Matching is by suffix and case-sensitive, so ".JPG" or ".html" returns an empty string
    	// and no type is set.
    	if( resourceName.endsWith(".css") ){
    		return CSS_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".js") ){
    		return JS_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".swf") ){
    		return SWF_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".png") ){
    		return PNG_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".jpg") || resourceName.endsWith(".jpeg") ){
    		return JPG_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".woff") ){
    		return WOFF_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".ttf") ){
    		return TTF_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".svg") ){
    		return SVG_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".eot") ){
    		return EOT_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".mp3") ){
    		return MP3_CONTENT_TYPE;
    	}
    	
    	if( resourceName.endsWith(".mp4") ){
    		return MP4_CONTENT_TYPE;
    	}
    	return "";
    }
    
    private void doUploadFiles(AsyncHttpServerRequest req, final AsyncHttpServerResponse resp){
    	// The body is cast to multipart. The first non-file part is read as the URL-encoded target
    	// name, which opens the output file; file parts then stream into the shared holder, so the
    	// name field must arrive before the file.
    	final MultipartFormDataBody body = (MultipartFormDataBody) req.getBody();
    	body.setMultipartCallback(new MultipartFormDataBody.MultipartCallback() {
			@Override
			public void onPart(Part part) {
				if (part.isFile()) {
					body.setDataCallback(new DataCallback() {
						@Override
						public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
							fileUploadHolder.write(bb.getAllByteArray());
							bb.recycle();
						}
					});
				} else {
					// A data callback is set for non-file parts only if none exists yet, so only
					// the first name field opens a file.
					if( body.getDataCallback()==null ){
						body.setDataCallback(new DataCallback() {
							@Override
							public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
								try {
									// Each chunk of the field is decoded as a whole name and
									// passed to setFileName.
									String fileName = URLDecoder.decode(new String(bb.getAllByteArray()),"UTF-8"); 
									fileUploadHolder.setFileName(fileName);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								bb.recycle();
							}
						});
					}
				}
			}
		});
		// When the request ends, closing the stream flushes buffered bytes before the file is
		// hashed and stored; a rejected name or a failed write leaves no file and the reply is
		// 500.
		req.setEndCallback(new CompletedCallback(){
			@Override
			public void onCompleted(Exception ex) {
				try {
					fileUploadHolder.reset();
					File file = fileUploadHolder.getReceiveFile();
					if (file == null) {
						resp.code(500).end();
						return;
					}
					Mr_FileServer fileServer = new Mr_FileServer();
					fileServer.setTitle(file.getName());
					fileServer.setLocation(file.getPath());
                    fileServer.setFolderSize( FileUtils.getFileDirSize(file) );
					fileServer.setFileType(file.isDirectory()?FileType.FOLDER:FileType.FILE);
					String md5 = MD5Utils.encryptFileFast(file);
					fileServer.setFileMD5(md5);
					fileServer.setState(EnumState.DONE);
					// The record is marked done with req_type 1, and file_location is passed to
					// dbReplace with it.
					fileServer.setReqType(1);
					
					Map<String,String> params = new HashMap<String,String>();
					params.put("file_location", fileServer.getLocation());
					getDatabase().dbReplace(fileServer,params);
				} catch (Exception e) {
					CrashHandler.getInstance().handleException(e);
				}
				// The second reset finds the stream already null and only makes sure it stays
				// closed; errors above are logged and the response is still ended.
				fileUploadHolder.reset();
				resp.end();
			}
		});
    }
    
    private void doDeleteFiles(AsyncHttpServerRequest req, AsyncHttpServerResponse resp) throws IOException{
    	
    	// The path after /files/ is URL-decoded and used as the md5 of an upload entry.
    	String path = req.getPath();
    	path = path.replace("/files/", "");
    	try {
			path = URLDecoder.decode(path,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Mr_FileServer fileServer = queryUploadFile(path);
		if (fileServer == null || !new File(fileServer.getLocation()).exists()) {
			resp.code(404).send("Not found!");
			return;
		}
		
		File file = new File(fileServer.getLocation());
		if( !file.exists() ){
			resp.code(404).send("Not found!");
			return;
		}
		
		// Files are deleted only when their extension is in the list, for example notes.txt; a
		// file like app.apk gets 403.
		if( file.isFile() ){
			String extName = FileUtils.getFileFormat(file.getName());
			String[] allow_del_ext = new String[]{"log", "dll", "dlls", "zip", "mp4", "mp3", "txt", "flat", "pdf", "doc", "rar", "jpg", "png", "jpeg", "wav", "docx", "txt", "ts", "mtv"};
			if( Arrays.asList(allow_del_ext).contains(extName) ){
				file.delete();
				resp.send("文件删除成功!"+file.getCanonicalPath());
			}else{
				resp.code(403).send("文件删除失败！无操作权限");
			}
			
		}else if( file.isDirectory() ){
			// Folders are deleted, with their contents, only when named log, logs, tmp or temp.
			String[] allow_del_dir = new String[]{"log", "logs", "tmp", "temp", "tmp"};
			if( Arrays.asList(allow_del_dir).contains(file.getName()) ){
				FileUtils.deleteDirectory(file);
				resp.send("文件夹删除成功!"+file.getCanonicalPath());
			}else{
				resp.code(403).send("文件夹删除失败！无操作权限");
			}
		}
		
	}

	private void doDownloadFiles(AsyncHttpServerRequest req, AsyncHttpServerResponse resp){
		// Looks the entry up by the URL-decoded md5 after /files/; unknown md5 or a vanished path
		// gives 404.
		String path = req.getPath();
		path = path.replace("/files/", "");
    	try {
			path = URLDecoder.decode(path,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Mr_FileServer fileServer = queryUploadFile(path);
		if (fileServer == null || !new File(fileServer.getLocation()).exists()) {
			resp.code(404).send("Not found!");
			return;
		}

		File file = new File(fileServer.getLocation());
		if( !file.exists() ){
			resp.code(404).send("Not found!");
			return;
		}
		
		if( file.isFile() ){
			resp.getHeaders().add("Content-Disposition", "attachment;filename=" + file.getName());
			resp.sendFile(file);
			
		}else if( file.isDirectory() ){
			// A folder requested with a ClientId header is handed to doExportFolder; otherwise it
			// is zipped into the temp folder under the record's title.
			if( StringUtils.isNotEmpty(req.getHeaders().get("ClientId")) ){
				doExportFolder(req,resp);
			}else {
				//压缩文件夹
				String zipPath = DirectoryHelper.getTempFolder() + fileServer.getTitle() + ".zip";
				ZipUtil.zip(file.getPath(), zipPath);
				File outFile = new File(zipPath);
				resp.getHeaders().add("Content-Disposition", "attachment;filename=" + outFile.getName());
				resp.sendFile(outFile);
				outFile.deleteOnExit();
			}
		}
	}

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        super.sendOrderedBroadcast(intent, receiverPermission);
    }

    /**
     * Unlike /folder/list, this lists files and folders, returns an array, and leaves both md5
     * maps untouched.
     */
    private void doQueryFiles(AsyncHttpServerResponse resp) {
		JSONArray jsonArray = new JSONArray();
		List<Mr_FileServer> fileList = queryUploadFiles(null);

		for (int i = 0; i < fileList.size(); i++) {
			try {
				Mr_FileServer fileServer = fileList.get(i);
				if (!StringUtils.isEmpty(fileServer.getName()) && !StringUtils.isEmpty(fileServer.getLocation())) {
					File file = new File(fileServer.getLocation());
					if (file.exists()) {
						String md5 = fileServer.getFileMD5();
						if (StringUtils.isEmpty(md5)) {
							md5 = MD5Utils.encryptFileFast(file);
						}
						JSONObject obj = jsonFileObject(fileServer, file, md5);
						jsonArray.put(obj);
					}
				}
			} catch (Exception e) {
				CrashHandler.getInstance().handleException(e);
			}
		}
		resp.send(jsonArray.toString());
	}

    /**
     * Size text uses 1024 steps and is only promoted above a bound: 1536 bytes gives "1.50KB",
     * while exactly 1048576 bytes gives "1024.00KB"; length is the raw File.length value.
     */
    private JSONObject jsonFileObject(Mr_FileServer fileServer, File file, String md5) throws JSONException, IOException {
        JSONObject obj = new JSONObject();
        obj.put(FILESERVER_NAME, file.isDirectory()?"[文件夹]"+file.getName():file.getName());
        long fileSize = FileUtils.getDirSize(file);
        DecimalFormat df = new DecimalFormat("0.00");
        if( fileSize>1024*1024 ){
        	obj.put(FILESERVER_SIZE, df.format(1*fileSize/1024F/1024F)+"MB");
        }else if( fileSize>1024 ){
        	obj.put(FILESERVER_SIZE, df.format(1*fileSize/1024F)+"KB");
        }else{
        	obj.put(FILESERVER_SIZE, fileSize+"B");
        }
        obj.put(FILESERVER_PATH, file.getPath());
        obj.put(FILESERVER_MD5, md5);
        obj.put(FILESERVER_LENGTH, file.length());
        return obj;
    }

    /**
     * Same JSON shape as the overload above, built from the file alone for folder entries.
     */
    private JSONObject jsonFileObject(File file, String md5) throws JSONException, IOException {
        JSONObject obj = new JSONObject();
        obj.put(FILESERVER_NAME, file.isDirectory()?"[文件夹]"+file.getName():file.getName());
        long fileSize = FileUtils.getDirSize(file);
        DecimalFormat df = new DecimalFormat("0.00");
        if( fileSize>1024*1024 ){
        	obj.put(FILESERVER_SIZE, df.format(1*fileSize/1024F/1024F)+"MB");
        }else if( fileSize>1024 ){
        	obj.put(FILESERVER_SIZE, df.format(1*fileSize/1024F)+"KB");
        }else{
        	obj.put(FILESERVER_SIZE, fileSize+"B");
        }
        obj.put(FILESERVER_PATH, file.getPath());
        obj.put(FILESERVER_MD5, md5);
        obj.put(FILESERVER_LENGTH, file.length());
        return obj;
    }

    /**
     * One holder serves every upload and the progress route, so only one upload is tracked at a
     * time.
     */
    FileUploadHolder fileUploadHolder = new FileUploadHolder();
    
    public class FileUploadHolder{
    	
    	/**
    	 * Target of the current upload; null when the name was rejected or a write failed.
    	 */
    	private File recievedFile;
        
        private String fileName;
        
        /**
         * Bytes received since the last setFileName, counted even when nothing could be written.
         */
        private long totalSize;
        
        private BufferedOutputStream fileOutPutStream;
        
       
		public BufferedOutputStream getFileOutPutStream() {
			return fileOutPutStream;
		}
		
		/**
		 * Starts a new upload: the name is resolved under the app data folder, and a name whose
		 * canonical path leaves that folder, such as "../x", leaves both file and stream null.
		 */
		public void setFileName(String fileName){
			this.fileName = fileName;
			this.totalSize=0;
			// Resolving "." makes the canonical base the folder itself, for the prefix check
			// below.
			File baseDir = new File(DirectoryHelper.getAppDataDir(true), ".");
			this.recievedFile=new File(DirectoryHelper.getAppDataDir(true), this.fileName);
			try {
				String basePath = baseDir.getCanonicalPath();
				// The separator is added so a sibling folder sharing the base name as a prefix is
				// not accepted.
				String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				if( !recievedFile.getCanonicalPath().startsWith(prefix) ){
					this.recievedFile = null;
					this.fileOutPutStream = null;
					return;
				}
				// Opening the stream truncates an existing file of the same name.
				this.fileOutPutStream = new BufferedOutputStream(new FileOutputStream(recievedFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public File getReceiveFile(){
			return recievedFile;
		}
		
		/**
		 * Closing flushes buffered bytes; the file and name are kept so the end callback and
		 * /progress can still read them.
		 */
		public void reset(){
			if( fileOutPutStream!=null ){
				try {
					fileOutPutStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			fileOutPutStream=null;
		}
		
		public void write(byte[] data){
			if( fileOutPutStream!=null ){
				try {
					fileOutPutStream.write(data);
				} catch (IOException e) {
					e.printStackTrace();
					// On a write error the partial file is closed and deleted and the reference
					// cleared, so the end callback answers 500 and later chunks are ignored.
					reset();
					recievedFile.delete();
					recievedFile = null;
				}
			}
			
			// Counted whether or not the bytes were written.
			totalSize+=data.length;
		}
    }
    
}

/*
 * Singleton that syncs configuration item files with the game server, then downloads the remote
 * files they list. start compares the server item version with the per-language local version and
 * a force flag, and issues a GET to getItemList.php only when an update is needed. onSuccess
 * writes each listed config array, with a hash, to "<key>_new" under the config path, saves the
 * remote file list and stores the new version. loadRemoteFiles filters entries by language and
 * sub-app ID and skips files already at their stored version. It records the rest in
 * remoteFilesObj and queues the non-manual ones. Downloads run one at a time: startDownload takes
 * the first queued name, and fileLoaded stores its version and starts the next. Once stopDownload
 * sets the flag, nothing in this class clears it.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSLoadItemsRequest extends AsyncHttpResponseHandler implements
		AsyncFileLoader.FileLoaderCallback {

	/**
	 * Serves as the config key for the server version, the prefix of the local key such as
	 * "itemVerLocal-<language>", and the request and response field name.
	 */
	private final String kItemFileVerKey = "itemVer";

	private SNSLoadItemsListener listener = null;// SNSLoadItemsListener
													// interface
	private SNSApplicationListener appDelegate = null;

	private static SNSLoadItemsRequest request = null; // loadItemsRequest self
	String respHash = null;

	private JSONArray itemFiles = null;

	/**
	 * Static map from remote file ID to {fileName, remoteVer}. Entries are added and never removed
	 * here; it maps a loader's file name back to its ID or version.
	 */
	static JSONObject remoteFilesObj = new JSONObject();
	/**
	 * Queue of pending downloads, keyed by file name with the version as value. A queued name
	 * stays here until fileLoaded removes it.
	 */
	private JSONObject downloadTask = new JSONObject();

	/**
	 * Set while a queued download is in flight, so startDownload launches at most one at a time.
	 */
	private boolean isLoading = false;
	private String localFileRoot = null;
	private String remoteURLRoot = null;

	private static boolean stopLoading = false;

	public static SNSLoadItemsRequest getSNSLoadItemsRequest() {
		if (request == null)
			request = new SNSLoadItemsRequest();
		return request;
	}

	public interface SNSLoadItemsListener {
		public void fileLoadingPercent(String fileID, int percent);
	}

	public void setSNSLoadItemsListener(SNSLoadItemsListener _listener) {
		listener = _listener;
	}

	public void setAppDelegate(SNSApplicationListener appListener) {
		appDelegate = appListener;
	}

	public void start(SNSApplicationListener appListener) {

		setAppDelegate(appListener);
		SNSConfigManager helper = SNSConfigManager.getConfigManager();

		int remoteVer = helper.getConfigInt(kItemFileVerKey);
		String localVerKey = kItemFileVerKey + "Local-"
				+ SNSMiscUtil.getDeviceLanguage();

		int localVer = helper.getConfigInt(localVerKey);

		int forceLoad = helper
				.getNSDefaultInt("kDownloadItemRequired");
		// Loading is skipped when it is not forced, the versions match and a local version exists.
		// For example, remote 5 and local 5 finish at once, while a local 0 always goes on.
		if (forceLoad == 0 && remoteVer == localVer && localVer > 0) {
			// 配置文件无更新
			loadSucceed();
			return;
		}

		itemFiles = helper.getRemoteConfigFileNames();
		if (itemFiles == null || itemFiles.length() == 0) {
			// 没有需要下载的配置文件
			loadSucceed();
			return;
		}

		// 如果需要强制下载
		if (forceLoad == 1)
			localVer = 0;

		String userID = helper.getCurrentUserID();

		String serverURL = helper.getGameServerURL();
		String urlPath = serverURL + "getItemList.php";
		helper.logErrorInfo("request url:" + urlPath);
		RequestParams params = new RequestParams();
		// A forced load (flag 1) reaches this point with version 0 in place of the stored local
		// version. The reply arrives in onSuccess or onFailure of this handler.
		params.put(kItemFileVerKey, String.valueOf(localVer));
		params.put("userID", userID);
		helper.logErrorInfo(params.toString());
		SNSHttpHelper.get(urlPath, params, this);

	}

	private void loadSucceed() {
		SNSServerHelper.getHelper().loadFinished();
	}

	private void loadFailed() {
		SNSServerHelper.getHelper().loadFinished();
	}

	@Override
	public void onSuccess(String content) {
		// 下载完整的配置文件，并保存到本地
		SNSConfigManager helper = SNSConfigManager.getConfigManager();
		try {
			JSONObject resp = new JSONObject(content);

			// A reply without itemVer counts as invalid and ends loading as failed.
			if (resp.optString(kItemFileVerKey, null) == null) {
				helper.logErrorInfo("invalid response of getItemList.php: \n"
						+ content);
				loadFailed();
				return;
			}

			// 保存的目录
			String itemPath = helper.getConfigPath();

			// 逐个配置文件进行保存
			for (int i = 0; i < itemFiles.length(); i++) {
				// Names come from the config's remote file list; keys that are absent or empty in
				// the reply are logged and skipped.
				String aKey = itemFiles.optString(i);

				JSONArray aArray = resp.optJSONArray(aKey);
				if (aArray == null || aArray.length() == 0) {
					helper.logErrorInfo(aKey + " not exists!");
					continue;
				}

				boolean loadImageOK = true;

				String aKeyFields = aKey + "_fields";
				JSONArray fieldsArray = resp.optJSONArray(aKeyFields);
				if (fieldsArray != null && fieldsArray.length() > 0) {
					// A field list for the key is kept as a default under "<key>_fields" when one
					// is present.
					helper.setNSDefaultValue(aKeyFields, fieldsArray.toString());
				}

				helper.getSystemInfoDict("kConfigFileField-" + aKey);
				if (loadImageOK) {
					// 保存到本地
					String saveFile = itemPath + "/" + aKey + "_new";

					String saveData = aArray.toString();

					// The array JSON is hashed by addHashToSaveData and written beside the current
					// file as "<key>_new".
					saveData = helper.addHashToSaveData(saveData);

					boolean ret = SNSFileUtil
							.writeTextToFile(saveFile, saveData);
					helper.logErrorInfo("save to " + saveFile + " res:" + ret);
				}
			}

			// 远程文件列表
			JSONArray remoteFiles = resp.optJSONArray("item_remotefiles");
			if (remoteFiles != null && remoteFiles.length() > 0) {
				// Remote files are queued before the list is saved, and then the app delegate
				// reloads its config files.
				loadRemoteFiles(remoteFiles);
				// 保存到本地
				String saveFile = itemPath + "/" + "item_remotefiles";
				String saveData = "{\"item_remotefiles\":"
						+ remoteFiles.toString() + "}";

				saveData = helper.addHashToSaveData(saveData);

				boolean ret = SNSFileUtil.writeTextToFile(saveFile, saveData);
				helper.logErrorInfo("save to " + saveFile + " res:" + ret);
				appDelegate.loadConfigFiles();
			}
			// 保存版本信息
			int itemVer = resp.optInt(kItemFileVerKey);
			// The version is stored only after every file is written; an exception earlier skips
			// this step and ends in loadFailed.
			helper.setConfigInt(kItemFileVerKey, itemVer);
			// While a download is still required, no finish is reported from this path.
			if (helper.getNSDefaultInt("kDownloadItemRequired")==0) {
				loadSucceed();
			}
			return;
		} catch (Exception ex) {
			helper.logErrorInfo("failed to parse response of getItemList: \n"
					+ content);
			helper.logException(ex);
		}

		// Reached only after an exception.
		loadFailed();

	}

	@Override
	public void onFailure(Throwable e, String content) {
		SNSConfigManager.getConfigManager().logErrorInfo(
				"Failed to request syncSave2.php:" + content);
		loadFailed();
	}

	@Override
	public void onReceiveHeaders(Header[] headers) {
		for (int i = 0; i < headers.length; i++) {
			Header h = headers[i];
			// The last header named Sg-Hash-Info wins.
			if (h.getName().compareTo("Sg-Hash-Info") == 0) {
				respHash = h.getValue();
			}
		}
	}

	/** ************** 远程文件的下载处理 ******************** */

	public boolean loadRemoteFiles(JSONArray remoteFiles) {
		SNSConfigManager helper = SNSConfigManager.getConfigManager();

		String langID = SNSMiscUtil.getDeviceLanguage();
		String subAppID = helper.getSubAppID();

		localFileRoot = helper.getItemImagePath();
		remoteURLRoot = helper.getImageServerURL() + "general";

		for (int i = 0; i < remoteFiles.length(); i++) {
			JSONObject info = remoteFiles.optJSONObject(i);
			if (info == null)
				continue;

			// The file name is RemoteFileAndroid, or else RemoteFile. With HD resources,
			// iPad3RemoteFile replaces either one, and an empty value then skips the entry.
			String fileName = info.optString("RemoteFileAndroid");
			String id = info.optString("ID");
			if (fileName == null || fileName.length() == 0) {
				fileName = info.optString("RemoteFile");
			}

			if (helper.isUseHDResource()) {
				fileName = info.optString("iPad3RemoteFile");
			}

			if (fileName == null || fileName.length() == 0)
				continue;
			
			// Names that resolve outside the local image root are skipped.
			if (!isInsideLocalRoot(fileName))
				continue;
			

			boolean needJump = false;

			// 语言过滤
			String langString = info.optString("lang");
			// A non-empty "lang" list keeps the entry only if the device language is in it; e.g.
			// "en,fr" with device language "de" is skipped. "exLang" then drops the entry for any
			// language it lists.
			if (langString != null && langString.length() > 0) {
				needJump = true;
				String[] langList = langString.split(",");
				if (SNSStringUtil.stringArrayExists(langList, langID))
					needJump = false;
			}

			// 不处理当前语言
			if (!needJump) {
				langString = info.optString("exLang");
				if (langString != null && langString.length() > 0) {
					String[] langList = langString.split(",");
					if (SNSStringUtil.stringArrayExists(langList, langID))
						needJump = true;
				}
			}

			// subID 过滤
			if (!needJump) {
				// "subID" and "excludeSubID" apply the same include and exclude rule to the
				// sub-app ID.
				langString = info.optString("subID");
				if (langString != null && langString.length() > 0) {
					needJump = true;
					String[] langList = langString.split(",");
					if (SNSStringUtil.stringArrayExists(langList, subAppID))
						needJump = false;
				}
			}

			// subID 排除
			if (!needJump) {
				langString = info.optString("excludeSubID");
				if (langString != null && langString.length() > 0) {
					String[] langList = langString.split(",");
					if (SNSStringUtil.stringArrayExists(langList, subAppID))
						needJump = true;
				}
			}

			if (needJump) {
				continue;
			}

			// A missing or non-numeric version makes parseInt throw, and the exception leaves this
			// method; called from onSuccess, it lands in that catch and loading fails.
			int ver = Integer.parseInt(info.optString("RemoteFileVer"));
			if (helper.isUseHDResource()) {
				ver = Integer.parseInt(info.optString("iPad3RemoteFileVer"));
			}

			String verKey = "remoteFileVer-" + fileName;
			// 判断本地文件是否存在
			String localFile = localFileRoot + "/" + fileName;
			File fp = new File(localFile);

			// An existing file whose stored version equals the remote one is skipped; a missing
			// file is always loaded.
			if (fp.exists()) {
				// 判断文件版本，如果没有变化的话，直接继续
				int localVer = helper.getNSDefaultInt(verKey);
				if (localVer == ver)
					continue;

				helper.logErrorInfo(fileName + ": localVer=" + localVer
						+ " remoteVer:" + ver);
			} else {
				helper.logErrorInfo("local file " + localFile
						+ " not exist, start loading");
			}

			JSONObject object = new JSONObject();
			try {
				object.put("fileName", fileName);
				object.put("remoteVer", ver);
				// Entries are keyed by ID, so a duplicate ID overwrites the earlier entry.
				remoteFilesObj.putOpt(id, object);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 判断是否需要手动下载
			int manual = info.optInt("manual");
			// Manual entries are stored under "manual-info-<id>" for downloadRemoteFileManual and
			// are not queued.
			if (manual == 1) {
				String key = String.format("manual-info-%s", id);
				helper.setNSDefaultValue(key, object.toString());
			} else {

				pushToLoadingTask(fileName, ver);
			}

		}

		return true;
	}

	public void pushToLoadingTask(String fileName, int ver) {

		if (fileName != null && isInsideLocalRoot(fileName)) {
			if (downloadTask == null)
				downloadTask = new JSONObject();
			try {
				// Re-queuing a name overwrites its version; startDownload returns at once if a
				// download is already running.
				downloadTask.put(fileName, ver);
				startDownload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void stopDownload() {
		stopLoading = true;
	}

	/**
	 * Both root and root/fileName are resolved canonically, and the name is accepted only if an
	 * ancestor of the target equals the root. For example, "img/a.png" passes and "../x.png"
	 * fails; an I/O error rejects the name.
	 */
	private boolean isInsideLocalRoot(String fileName) {
		String root = localFileRoot != null ? localFileRoot
				: SNSConfigManager.getConfigManager().getItemImagePath();
		try {
			File base = new File(root + "/").getCanonicalFile();
			File target = new File(root + "/" + fileName).getCanonicalFile();
			for (File f = target.getParentFile(); f != null; f = f
					.getParentFile()) {
				if (f.equals(base))
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void startDownload() {
		if (stopLoading) {
			return;
		}

		if (!isLoading && downloadTask != null && downloadTask.length() != 0) {
			isLoading = true;
			if (localFileRoot == null || remoteURLRoot == null) {
				localFileRoot = SNSConfigManager.getConfigManager()
						.getItemImagePath();
				remoteURLRoot = SNSConfigManager.getConfigManager()
						.getImageServerURL() + "general";
			}
			
			// Takes the first key of the queue; the entry stays until fileLoaded removes it.
			String fileName = downloadTask.names().optString(0);
			String fileURL = remoteURLRoot + "/" + fileName;
			String localFile = localFileRoot + "/" + fileName;

			AsyncFileLoader loader = new AsyncFileLoader(fileURL, localFile,
					this);
			loader.setUserData(fileName);
			loader.load();
		}

	}

	/**
	 * Bypasses the queue and isLoading, so it can run alongside a queued download. Its version is
	 * found later in remoteFilesObj by file name.
	 */
	public void downloadRemoteFileManual(String fileName, int version) {
		if (localFileRoot == null || remoteURLRoot == null) {
			localFileRoot = SNSConfigManager.getConfigManager()
					.getItemImagePath();
			remoteURLRoot = SNSConfigManager.getConfigManager()
					.getImageServerURL() + "general";
		}

		if (fileName == null || !isInsideLocalRoot(fileName))
			return;

		String fileURL = remoteURLRoot + "/" + fileName;
		String localFile = localFileRoot + "/" + fileName;

		AsyncFileLoader loader = new AsyncFileLoader(fileURL, localFile, this);
		loader.setUserData(fileName);
		loader.load();

	}

	@Override
	public void fileLoaded(AsyncFileLoader loader, boolean isSucceed) {
		if (stopLoading) {
			return;
		}
		SNSConfigManager helper = SNSConfigManager.getConfigManager();

		String fileName = (String) loader.getUserData();
		int version = 0;
		// The version comes from the queue if present, else from remoteFilesObj by file name; it
		// is 0 if neither holds the name.
		if (isSucceed) {
			if (downloadTask != null && downloadTask.has(fileName)) {
				version = downloadTask.optInt(fileName);
			} else {
				JSONArray aKeys = remoteFilesObj.names();
				if (aKeys != null) {
					for (int i = 0; i < aKeys.length(); i++) {
						String imageID = aKeys.optString(i);
						JSONObject obj = remoteFilesObj.optJSONObject(imageID);
						String val = obj.optString("fileName");
						if (val.equals(fileName)) {
							version = obj.optInt("remoteVer");
							break;
						}
					}
				}
			}

			String verKey = "remoteFileVer-" + fileName;
			// Only a success stores the version, so a failed file is fetched again on a later
			// loadRemoteFiles.
			helper.setNSDefaultInt(verKey, version);
			helper.logErrorInfo("set " + verKey + ":" + version);

		}

		isLoading = false;
		// Success or failure, a queued file leaves the queue and the next download starts. A
		// manual file is not in the queue and starts nothing.
		if (downloadTask.has(fileName)) {
			downloadTask.remove(fileName);
			startDownload();
		}

	}

	@Override
	public void fileLoadingPercent(AsyncFileLoader loader, int percent) {
		if (stopLoading) {
			return;
		}
		String fileName = (String) loader.getUserData();
		// Progress is reported under the remote file ID whose fileName matches; files not in
		// remoteFilesObj report nothing.
		if (listener == null || remoteFilesObj == null)
			return;
		JSONArray aKeys = remoteFilesObj.names();

		if (aKeys == null || aKeys.length() == 0)
			return;

		for (int i = 0; i < aKeys.length(); i++) {
			String itemID = aKeys.optString(i);
			JSONObject obj = remoteFilesObj.optJSONObject(itemID);
			String val = obj.optString("fileName");
			if (val.equals(fileName)) {
				listener.fileLoadingPercent(itemID, percent);
				return;
			}
		}

	}
}

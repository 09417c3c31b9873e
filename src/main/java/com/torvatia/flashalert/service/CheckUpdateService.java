/*
 * Downloads an update package from the URL in the start intent and hands it to the system package
 * installer. onStart stops the service at once if the intent, its "url" extra or writable external
 * storage is missing. Otherwise the download runs on a worker thread. That thread posts toast text
 * through UpdateHandler so the toasts show on the main thread. The file goes to a "download"
 * folder under the storage root and is opened only after isOwnPackage accepts it.
 */
package com.torvatia.flashalert.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.torvatia.flashalert.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckUpdateService extends Service {

	/**
	 * Built when the service is constructed on the main thread, so its messages are handled there
	 * and not on the download thread.
	 */
	private Handler handler = new UpdateHandler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns the storage root only when it is both mounted and writable; null makes onStart stop
	 * the service.
	 */
	public static String getExternalStoragePath() {
		String state = Environment.getExternalStorageState();
		// 判断是否存在SD卡
		if (Environment.MEDIA_MOUNTED.equals(state)
				&& Environment.getExternalStorageDirectory().canWrite()) {
			return Environment.getExternalStorageDirectory().getPath();
		} else {
			return null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			this.stopSelf();
			return;
		}
		final String url = intent.getStringExtra("url");
		if (url == null) {
			this.stopSelf();
			return;
		}
		// Missing extra counts as true; the flag only decides which lastATime value is stored
		// after a successful run.
		final boolean autoUpdate = intent.getBooleanExtra("auto", true);
		final String path = getExternalStoragePath();
		if (path == null) {
			this.stopSelf();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String filePath = path + File.separator + "download";
				showToast("后台正在下载更新包,下载完成后会提示您更新最新版！");

				// Only this app's own package, signed as this app, goes to the installer.
				boolean res = downloadFile(url, filePath, Constants.APK_NAME)
						&& isOwnPackage(new File(filePath, Constants.APK_NAME));
				if (!res) {
					showToast("对不起，暂时无法下载，请检查您的网络，或更新服务器正忙，请稍候再试！");
				} else {
					SharedPreferences statusSp = PreferenceManager
							.getDefaultSharedPreferences(CheckUpdateService.this);
					SharedPreferences.Editor edit = statusSp.edit();
					// Written only when both the download and the package check succeed, so a
					// failed run leaves lastATime unchanged.
					edit.putLong("lastATime",
							autoUpdate ? 0 : System.currentTimeMillis());
					edit.commit();

					Intent i = new Intent(Intent.ACTION_VIEW);
					// Required because startActivity is called from a Service, which has no
					// activity task of its own.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setDataAndType(Uri.fromFile(new File(filePath,
							Constants.APK_NAME)),
							"application/vnd.android.package-archive");
					startActivity(i);
				}
				// stopSelf(startId) stops the service only if no later start has arrived, so a
				// newer download keeps it alive.
				stopSelf(startId);
			}
		}.start();

	}

	/**
	 * Accepts the archive only when the package manager can parse it, its package name equals this
	 * app's, and its signature array matches the installed app's in count, order and content. A
	 * NameNotFoundException yields false.
	 */
	private boolean isOwnPackage(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return archive != null && getPackageName().equals(archive.packageName)
					&& archive.signatures != null
					&& Arrays.equals(archive.signatures, own.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Callable from the worker thread: the message carries the text to UpdateHandler, which
	 * handles it on its own thread.
	 */
	private void showToast(String msg) {
		handler.obtainMessage(0, msg).sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages without text produce no toast.
			String str = (String) msg.obj;
			if (str != null) {
				Toast.makeText(CheckUpdateService.this, str, Toast.LENGTH_LONG)
						.show();
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Returns true only when the server answers 200, the body length is not zero and the whole
	 * body is copied to path/fileName. Any exception yields false, including a directory that
	 * could not be created, which surfaces when the file is opened.
	 */
	public static boolean downloadFile(String url, String path, String fileName) {
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				// -1 is an unknown length, as with chunked transfer, and still downloads.
				if (entity.getContentLength() != 0) {
					File dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					fileOutputStream = new FileOutputStream(new File(dir,
							fileName));
					inputStream = entity.getContent();
					byte[] buffer = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = inputStream.read(buffer)) != -1) {
						fileOutputStream.write(buffer, 0, len);

					}
					fileOutputStream.flush();
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			// An IOException from either close is swallowed and does not change the returned
			// value.
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {

			}
		}

		return true;
	}
}

/*
 * Stand-in for the client of the and.ksgo.vavo update SDK, whose update server can't be had. It asks
 * the server at the address in the system property "vavo.update.url" (none set: no answer) and
 * reads its answer as a properties text in UTF-8:
 *   versionCode=2  softVer=1.1  memo=notes, (br/) breaks lines  softUrl=http://...
 *   bindTitle=a partner app's offer  bindUrl=http://...   (the two bind keys are optional)
 */
package and.ksgo.vavo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class MainConnect {

	public interface IUpdateListener {
		/** 0: the server has a newer version; 1: it has not; 2: no answer. */
		void onUpdateReturned(int updateStatus);
	}

	private static MainConnect instance;

	private UpdateMsg updateMsg;
	private BindInfo bindInfo;

	/** One instance per process; the context may be null. */
	public static synchronized MainConnect getInstance(Context context) {
		if (instance == null)
			instance = new MainConnect();
		return instance;
	}

	/** Asks the server off the UI thread and calls the listener on that thread. */
	public void update(final Context context, final IUpdateListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onUpdateReturned(check(context));
			}
		}.start();
	}

	private synchronized int check(Context context) {
		updateMsg = null;
		bindInfo = null;
		String server = System.getProperty("vavo.update.url");
		if (server == null)
			return 2;
		Properties answer = new Properties();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				answer.load(in);
			} finally {
				in.close();
			}
			if (answer.getProperty("bindTitle") != null) {
				bindInfo = new BindInfo();
				bindInfo.title = answer.getProperty("bindTitle");
				bindInfo.url = answer.getProperty("bindUrl");
			}
			int installed = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			if (Integer.parseInt(answer.getProperty("versionCode", "0").trim()) <= installed)
				return 1;
			updateMsg = new UpdateMsg();
			updateMsg.softVer = answer.getProperty("softVer", "");
			updateMsg.memo = answer.getProperty("memo", "");
			updateMsg.softUrl = answer.getProperty("softUrl", "");
			return 0;
		} catch (Exception e) {
			return 2;
		}
	}

	public synchronized UpdateMsg getUpdateMsg() {
		return updateMsg;
	}

	public synchronized boolean isBindEnable() {
		return bindInfo != null;
	}

	public synchronized BindInfo getBindInfo() {
		return bindInfo;
	}

	/** The offer is a partner app's ad, not rebuilt: its link is handed on to a viewer. */
	public void downloadBind(Context context, BindInfo info) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

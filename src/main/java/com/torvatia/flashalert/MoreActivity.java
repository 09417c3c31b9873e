/*
 * Builds a menu of five titled rows and a back button, all sent to one click listener that
 * switches on the clicked view's id. Each row gets its title through initValue before the listener
 * is attached.
 */
package com.torvatia.flashalert;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.torvatia.calert.R;
import com.torvatia.flashalert.ui.MorePreference;
import com.umeng.fb.UMFeedbackService;

/**
 * Feedback, share, rate, update check and about. The update row hands back to MainActivity,
 * which runs its forced update check on the result.
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);

		initRow(R.id.feedback, "意见反馈");
		initRow(R.id.share, "分享给好友");
		initRow(R.id.rate, "评分");
		initRow(R.id.update, "检查更新");
		initRow(R.id.about, "关于");
		findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * The view is cast to MorePreference, so every id passed here must name one in activity_set,
	 * or onCreate throws a ClassCastException.
	 */
	private void initRow(int id, String title) {
		MorePreference row = (MorePreference) findViewById(id);
		row.initValue(title);
		row.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.feedback:
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case R.id.share:
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, "推荐一款来电和短信闪光提醒的应用："
					+ getString(R.string.app_name));
			startActivity(Intent.createChooser(share, "分享"));
			break;
		case R.id.rate:
			// If no app handles the market link, startActivity throws, the exception is dropped,
			// and the tap does nothing.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + getPackageName())));
			} catch (Exception e) {}
			break;
		case R.id.update:
			// Only this row sets a result. Leaving through back finishes without one, so the
			// caller gets RESULT_CANCELED.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.about:
			// If the package lookup fails this stays empty, and the dialog then shows the app name
			// followed by a lone space.
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {}
			new AlertDialog.Builder(this).setTitle("关于")
					.setMessage(getString(R.string.app_name) + " " + version)
					.setPositiveButton("确定", null).show();
			break;
		}
	}
}

/*
 * Hosts the main screen: it routes taps to the settings screens, toggles a torch preview, starts
 * FlashAlertService, checks for a newer version and, when MainConnect allows it, swaps the main
 * panel for a bind panel. The update callback touches views only through messages posted to
 * updateUIHandler, keyed by code: 1 shows the update result, 200 resets the preview button, 201
 * reveals the main panel, 202 runs the bind check. The preferences lastATime and bindShowed are
 * read once in onCreate and limit how often the update dialog and the bind panel appear.
 */
package com.torvatia.flashalert;

import and.ksgo.vavo.BindInfo;
import and.ksgo.vavo.MainConnect;
import and.ksgo.vavo.UpdateMsg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatia.calert.R;
import com.torvatia.flashalert.service.CheckUpdateService;
import com.torvatia.flashalert.service.FlashAlertService;
import com.torvatia.flashalert.torch.GalaxyTorchService;
import com.torvatia.flashalert.util.APNUtil;
import com.torvatia.flashalert.util.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import java.io.Serializable;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The save button; its image shows whether a preview is running, and message 200 puts it back
	 * to the idle image.
	 */
	private ImageView previewButton;

	private UIHandler updateUIHandler = new UIHandler();

	/**
	 * Time in ms saved when the update dialog was closed with its checkbox ticked, or 0; an
	 * unforced prompt appears only once 602000000 ms (about 7 days) have passed since it.
	 */
	private long lastATime = 0;
	/**
	 * True while the preview started by preview() is taken to be on; cleared by preview() itself
	 * and by message 200.
	 */
	private boolean isPreviewing = false;
	/**
	 * Becomes true once the bind panel's button is pressed, is persisted under bindShowed, and
	 * keeps checkBind from showing the panel again.
	 */
	private boolean bindShowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_main);

		// MainApplication.isCurrentTimeInPeriod returns false until this flag is set.
		MainApplication.getInstance().isActivated = true;

		previewButton = (ImageView) findViewById(R.id.save);
		previewButton.setOnClickListener(this);

		findViewById(R.id.mod).setOnClickListener(this);
		findViewById(R.id.flash).setOnClickListener(this);
		findViewById(R.id.period).setOnClickListener(this);
		findViewById(R.id.more).setOnClickListener(this);
		findViewById(R.id.app).setOnClickListener(this);

		// Must run before checkUpdate, whose callback compares against lastATime and whose bind
		// path reads bindShowed.
		loadPref();

		// Unforced check: silent when there is no update, and a non-zero status leads on to
		// checkBind.
		checkUpdate(false);

		startService(new Intent(MainActivity.this, FlashAlertService.class));

		UMFeedbackService.enableNewReplyNotification(
				MainActivity.this,
				NotificationType.AlertDialog);

		// After two seconds, reveal the main panel unless checkBind has already put the bind panel
		// up.
		updateUIHandler.sendEmptyMessageDelayed(201, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more:
			Intent intent = new Intent(this, MoreActivity.class);
			// onActivityResult ignores the request code and acts on RESULT_OK alone.
			startActivityForResult(intent, 1);
			break;
		case R.id.save:
			preview();
			break;
		case R.id.mod:
			startActivity(new Intent(MainActivity.this, ModActivity.class));
			break;
		case R.id.flash:
			startActivity(new Intent(MainActivity.this, FlashActivity.class));
			break;
		case R.id.period:
			startActivity(new Intent(MainActivity.this, PeriodActivity.class));
			break;
		case R.id.app:
			startActivity(new Intent(MainActivity.this, AppActivity.class));
			break;
		}
	}

	/**
	 * The first tap turns the torch on with the vibrate setting and passes updateUIHandler, whose
	 * code 200 restores the button; the next tap turns it off.
	 */
	private void preview() {
		if (isPreviewing) {
			GalaxyTorchService.flashOff(this);
			isPreviewing = false;
			previewButton.setImageResource(R.drawable.preview);
		} else {
			GalaxyTorchService.flashOn(this, true,
					MainApplication.getInstance().vibrate, updateUIHandler);
			isPreviewing = true;
			previewButton.setImageResource(R.drawable.preview_cancel);
		}
	}

	/**
	 * The more screen's update row returns RESULT_OK for a forced update check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK)
			checkUpdate(true);
	}

	@Override
	protected void onStop() {
		// Turns the torch off whenever the screen stops being visible, so a running preview does
		// not outlive the activity.
		GalaxyTorchService.flashOff(this);
		super.onStop();
	}

	private void loadPref() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		lastATime = sp.getLong("lastATime", 0);
		bindShowed = sp.getBoolean("bindShowed", false);
	}

	/**
	 * Created on the activity's thread at field initialisation, so every case below runs on that
	 * thread and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	class UIHandler extends Handler {
		public void handleMessage(Message msg) {
			boolean avaliable = true;
			switch (msg.what) {
			case 2: // 去除
				findViewById(R.id.rec).setVisibility(View.GONE);
				break;
			case 200:
				isPreviewing = false;
				previewButton.setImageResource(R.drawable.preview);
				break;
			case 201:
				// Skipped while the bind panel is up; the bind button hides that panel first and
				// then posts 201, so this branch then runs.
				if (findViewById(R.id.bindlayout).getVisibility() != View.VISIBLE) {
					getWindow()
							.setBackgroundDrawableResource(R.color.bg);
					findViewById(R.id.main).setVisibility(View.VISIBLE);
					findViewById(R.id.bindlayout).setVisibility(View.GONE);
				}
				break;
			case 202:
				checkBind();
				break;
			case 1:
				// Any exception while preparing the result is swallowed and nothing is shown.
				try {
					// arg1 is 0 for a forced check (see checkUpdate); a null obj means no update
					// was found.
					boolean forceUpdate = msg.arg1 == 0;
					UpdateObject us = (UpdateObject) msg.obj;
					if (us == null)
						avaliable = false;

					if (avaliable) {
						showUpdateAlert(us.softVer, us.memo.replace("(br/)",
								"<br/>"), us.softUrl);
					} else if (!avaliable && forceUpdate) {
						showToast("您安装的"
								+ MainActivity.this.getString(R.string.app_name)
								+ "已是最新版本！");
					}
				} catch (Exception e) {
				}
				break;
			}
		}
	}

	/**
	 * Runs only when APNUtil reports a connection; forceUpdate is true only on the path from
	 * onActivityResult.
	 */
	private void checkUpdate(final boolean forceUpdate) {
		if (APNUtil.isConnect(MainActivity.this, forceUpdate)) {
			try {
				MainConnect.getInstance(this).update(MainActivity.this,
						new MainConnect.IUpdateListener() {
							@Override
							public void onUpdateReturned(int updateStatus) {
								// A non-zero status means no update, and on an unforced check it
								// hands over to checkBind through message 202.
								if (updateStatus != 0 && !forceUpdate) {
									updateUIHandler.sendEmptyMessage(202);
								}
								// Throttles unforced prompts: lastATime 0 always passes, while a
								// value saved one day ago (86400000 ms) fails until 602000000 ms
								// have elapsed.
								if ((System.currentTimeMillis() - lastATime) >= 602000000L
										|| forceUpdate) {
									UpdateMsg us = null;
									// Status 0 is the only case that fetches update details; every
									// other status leaves us null.
									switch (updateStatus) {
									case 0: // 有升级
										us = MainConnect.getInstance(
												MainActivity.this.getParent())
												.getUpdateMsg();
									}

									UpdateObject uo = null;
									if (us != null) {
										uo = new UpdateObject(us.softVer,
												us.memo, us.softUrl);
									}

									// Posted even when uo is null, so that a forced check can
									// still report that no update exists.
									Message msg = updateUIHandler
											.obtainMessage();
									msg.obj = uo;
									msg.what = 1;
									// Inverted encoding: 0 means forced, which UIHandler reads
									// back as msg.arg1 == 0.
									msg.arg1 = forceUpdate ? 0 : 1;
									msg.sendToTarget();
								}
							}
						});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the main panel with the bind panel only when MainConnect enables it, the bind info
	 * has a non-empty title and the panel has not been accepted before.
	 */
	private void checkBind() {
		if (MainConnect.getInstance(this).isBindEnable()) {
			final BindInfo bindInfo = MainConnect.getInstance(this)
					.getBindInfo();
			if (bindInfo != null && bindInfo.title != null
					&& bindInfo.title.length() > 0 && !bindShowed) {
				findViewById(R.id.main).setVisibility(View.GONE);
				findViewById(R.id.bindlayout).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.bingMsg)).setText(bindInfo.title);
				findViewById(R.id.bindBtn).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SharedPreferences sp = PreferenceManager
										.getDefaultSharedPreferences(MainActivity.this);
								// Saved before any download, so the panel does not come back
								// whether or not the checkbox was ticked.
								sp.edit().putBoolean("bindShowed", true)
										.commit();
								bindShowed = true;
								if (((CheckBox) findViewById(R.id.bindCheck))
										.isChecked()) {
									MainConnect.getInstance(
											getApplicationContext())
											.downloadBind(MainActivity.this,
													bindInfo);
								}
								findViewById(R.id.bindlayout).setVisibility(
										View.GONE);
								// With the bind panel gone, message 201 passes its visibility test
								// and shows the main panel.
								updateUIHandler.sendEmptyMessage(201);
							}
						});
			}
		}
	}

	/**
	 * The memo is rendered as HTML; only a link that StringUtils.validateUrl accepts gets the
	 * download button, and any other link text is shown in ud_link instead.
	 */
	private void showUpdateAlert(String newVersion, String descString,
			final String linkString) {
		View view = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.update_detected, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("有新版本:" + newVersion);
		alert.setView(view);

		TextView desc = (TextView) view.findViewById(R.id.ud_desc);
		final CheckBox noAuto = (CheckBox) view.findViewById(R.id.ud_noauto);

		desc.setText(Html.fromHtml(descString));

		boolean isUrl = StringUtils.validateUrl(linkString);
		if (!isUrl) {
			TextView link = (TextView) view.findViewById(R.id.ud_link);
			link.setText(linkString);
		}

		alert.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final SharedPreferences statusSp = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = statusSp.edit();
				// Closing with the checkbox ticked stores now, holding off unforced prompts for
				// 602000000 ms; leaving it unticked stores 0, so the next unforced check prompts
				// again.
				editor.putLong("lastATime",
						noAuto.isChecked() ? System.currentTimeMillis() : 0);
				editor.commit();
			}
		});

		if (isUrl) {
			alert.setPositiveButton("立即更新",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The download needs writable external storage; with a null path no
							// service is started and only the toast appears.
							String storagePath = getExternalStoragePath();
							if (storagePath == null) {
								showToast("更新包需要保存至SD卡,请检查您的SD卡是否准备就绪!");
							} else {
								Intent it = new Intent(MainActivity.this,
										CheckUpdateService.class);
								it.putExtra("url", linkString);
								// auto is the opposite of the no-auto checkbox.
								it.putExtra("auto", !noAuto.isChecked());
								startService(it);
							}
						}
					});
		}
		alert.show();
	}

	/**
	 * Returns a path only when storage is both mounted and writable; any other state gives null.
	 */
	public static String getExternalStoragePath() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (Environment.getExternalStorageDirectory().canWrite())
				return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}

	/**
	 * Carries an update's version, memo and link from the MainConnect callback to UIHandler as
	 * Message.obj.
	 */
	class UpdateObject implements Serializable {
		private static final long serialVersionUID = -6458709911526607468L;
		private String softVer = null;
		private String memo = null;
		private String softUrl = null;

		public UpdateObject(String softVer, String memo, String softUrl) {
			this.softVer = softVer;
			this.memo = memo;
			this.softUrl = softUrl;
		}
	}
}

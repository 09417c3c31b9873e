/*
 * Robolectric tests of the home screen: its delayed reveal, the preview blink, the update check
 * with its download and signature check, the partner offer, and the rows of the More screen.
 * Update tests start a local HTTP server through Host.updateServer, which points the app at it
 * with the vavo.update.url system property. stopServer clears that property and stops the server
 * after each test, so a later test cannot reach a closed port. Background work is awaited with
 * Host.waitFor, which polls in real time, while timed UI steps move the looper clock instead.
 */
package com.torvatia.flashalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torvatia.calert.R;
import com.torvatia.flashalert.service.CheckUpdateService;
import com.torvatia.flashalert.service.FlashAlertService;
import com.torvatia.flashalert.torch.GalaxyTorchService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * An update answer in key=value lines. versionCode 2 is newer than the code 1 that another
	 * test treats as current, softVer is the version shown, and memo's (br/) becomes a line break.
	 * softUrl is left empty so each test can append its own link.
	 */
	private static final String NEWER = "versionCode=2\nsoftVer=1.1\nmemo=更快(br/)更省电\nsoftUrl=";
	private HttpServer server;

	@After
	public void stopServer() {
		System.clearProperty("vavo.update.url");
		if (server != null)
			server.stop(0);
	}

	private MainActivity home() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void homeShowsItsButtonsAfterTwoSeconds() {
		MainActivity home = home();
		// The main buttons start hidden and appear only after two seconds of looper time.
		assertEquals(View.GONE, home.findViewById(R.id.main).getVisibility());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, home.findViewById(R.id.main).getVisibility());
		assertNotNull(Host.runService(FlashAlertService.class));
	}

	@Test
	public void previewBlinksTimeTimesAndStopsWithTheScreen() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		ImageView save = screen.get().findViewById(R.id.save);
		save.performClick();
		// The button's drawable shows the preview state: preview_cancel while blinking, then
		// preview again once the five counted blinks end.
		assertEquals(R.drawable.preview_cancel, shadowOf(save.getDrawable()).getCreatedFromResId());
		GalaxyTorchService torch = Host.runService(GalaxyTorchService.class);
		assertEquals(5, Host.blinks(torch, 3000));
		assertEquals(R.drawable.preview, shadowOf(save.getDrawable()).getCreatedFromResId());

		save.performClick();
		torch = Host.runService(GalaxyTorchService.class);
		// Within 300 ms only the first blink shows. Pausing and stopping the screen must then turn
		// the torch off and stop any further blinks.
		assertEquals(1, Host.blinks(torch, 300));
		screen.pause().stop();
		assertFalse(Host.lit(torch));
		assertEquals(0, Host.blinks(torch, 3000));
	}

	private AlertDialog updateDialog(String answer) throws Exception {
		server = Host.updateServer(answer);
		home();
		// The check answers off the main thread, so the dialog is polled for instead of being
		// expected right after setup.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Signs the app with key 1 and has the package manager read the downloaded package as this app signed with the given key. */
	private static File signedDownload(int key) {
		Context app = RuntimeEnvironment.getApplication();
		File apk = new File(Environment.getExternalStorageDirectory(), "download/flashalert.apk");
		// The installed app is given signature byte 1. A download read as signed with byte 2 is
		// expected to be refused.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1 }) };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature(new byte[] { (byte) key }) };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		return apk;
	}

	@Test
	public void newerAnswerOffersTheUpdateWhichDownloadsAndOpensTheInstaller() throws Exception {
		// External storage has to be mounted, because the download is saved under download/ there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File apk = signedDownload(1);
		AlertDialog dialog = updateDialog(NEWER + "$BASE/flashalert.apk");
		assertEquals("有新版本:1.1", shadowOf(dialog).getTitle());
		// The memo's (br/) is shown as a newline.
		assertEquals("更快\n更省电", ((TextView) dialog.findViewById(R.id.ud_desc)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Accepting starts CheckUpdateService. Running it fetches the file from the local server
		// and is expected to open the installer on the saved file.
		CheckUpdateService service = Host.runService(CheckUpdateService.class);
		Host.waitFor(() -> shadowOf(service).peekNextStartedActivity() != null);
		Intent installer = shadowOf(service).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The saved file holds exactly the server's three-byte body.
		assertEquals("APK", new String(Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void failedDownloadOrAPackageSignedByAnotherKeySaysSoAndOpensNoInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The answer is empty. Only /update and /flashalert.apk are served, so missing.apk fails
		// to download.
		server = Host.updateServer("");
		signedDownload(2);
		// A failed fetch and a package signed with key 2 must both end in the same toast with no
		// installer opened.
		for (String file : new String[] { "missing.apk", "flashalert.apk" }) {
			ShadowToast.reset();
			// Each download URL is made by replacing "update" in the configured address with the
			// file name.
			String url = System.getProperty("vavo.update.url").replace("update", file);
			CheckUpdateService service = Robolectric.buildService(CheckUpdateService.class,
					new Intent().putExtra("url", url)).create().startCommand(0, 1).get();
			Host.waitFor(() -> "对不起，暂时无法下载，请检查您的网络，或更新服务器正忙，请稍候再试！".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(service).getNextStartedActivity());
		}
	}

	@Test
	public void closeWithNoAutoStoresTheTimeAndALinkThatIsNoUrlIsOnlyShown() throws Exception {
		// A softUrl that is not an http or https URL is expected to appear as plain text, with the
		// download button hidden.
		AlertDialog dialog = updateDialog(NEWER + "请到官网下载");
		assertEquals("请到官网下载", ((TextView) dialog.findViewById(R.id.ud_link)).getText().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		((CheckBox) dialog.findViewById(R.id.ud_noauto)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Checking the no-auto box and closing is expected to store the close time under
		// lastATime, within a minute of now.
		long stored = PreferenceManager.getDefaultSharedPreferences(dialog.getContext()).getLong("lastATime", 0);
		assertTrue(System.currentTimeMillis() - stored < 60000);
	}

	@Test
	public void bindOfferShowsOnceAndHandsItsUrlOn() throws Exception {
		// versionCode 1 is not newer, so only the partner offer should appear.
		server = Host.updateServer("versionCode=1\nbindTitle=合作应用\nbindUrl=$BASE/partner");
		MainActivity home = home();
		Host.waitFor(() -> home.findViewById(R.id.bindlayout).getVisibility() == View.VISIBLE);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// While the offer is shown, the two-second reveal of the main buttons is held back.
		assertEquals(View.GONE, home.findViewById(R.id.main).getVisibility());
		assertEquals("合作应用", ((TextView) home.findViewById(R.id.bingMsg)).getText().toString());
		((CheckBox) home.findViewById(R.id.bindCheck)).setChecked(true);
		home.findViewById(R.id.bindBtn).performClick();
		// With the box checked, the button opens the partner URL with $BASE already replaced.
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("/partner"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, home.findViewById(R.id.main).getVisibility());

		MainActivity again = home();
		// A second home screen gets half a second of real time for its background check and is
		// then expected not to show the offer again.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, again.findViewById(R.id.bindlayout).getVisibility());
	}

	@Test
	public void moreScreenRowsStartTheirIntentsAndTheUpdateRowForcesACheck() throws Exception {
		server = Host.updateServer("versionCode=1");
		MainActivity home = home();
		home.findViewById(R.id.more).performClick();
		// The intent is peeked, not taken, so Host.open can still consume it, and it is reused
		// below to deliver More's result.
		Intent moreIntent = shadowOf(home).peekNextStartedActivity();
		MoreActivity more = Host.open(home, MoreActivity.class);
		more.findViewById(R.id.feedback).performClick();
		assertEquals("反馈服务暂不可用", ShadowToast.getTextOfLatestToast());
		more.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		more.findViewById(R.id.rate).performClick();
		// The market link carries the package name com.torvatia.calert.
		assertEquals("market://details?id=com.torvatia.calert", shadowOf(more).getNextStartedActivity().getDataString());
		more.findViewById(R.id.about).performClick();
		assertEquals("闪光提醒 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		more.findViewById(R.id.update).performClick();
		assertTrue(more.isFinishing());
		// Delivering More's RESULT_OK back to home starts the forced check, which answers "already
		// latest" because the server reports versionCode 1.
		shadowOf(home).receiveResult(moreIntent, shadowOf(more).getResultCode(), null);
		Host.waitFor(() -> "您安装的闪光提醒已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void forcedCheckOfflineSaysSo() {
		MainActivity home = home();
		// With no active network, the forced check is expected to toast the failure at once,
		// without waiting.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.more).performClick();
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), MainActivity.RESULT_OK, null);
		assertEquals("网络连接失败,请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedCheckIgnoresTheWeekGapThatHoldsTheNormalCheck() throws Exception {
		// A lastATime of now is within the week gap, so no dialog appears after startup. The
		// forced check through More still brings one up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("lastATime", System.currentTimeMillis()).commit();
		server = Host.updateServer(NEWER + "$BASE/flashalert.apk");
		MainActivity home = home();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		home.findViewById(R.id.more).performClick();
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), MainActivity.RESULT_OK, null);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}
}

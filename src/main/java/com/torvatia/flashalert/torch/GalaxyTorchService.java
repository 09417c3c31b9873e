package com.torvatia.flashalert.torch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.torvatia.flashalert.MainApplication;

/**
 * Blinks the camera's torch, one blink each MainApplication.getFreqMillus() ms: lit for the first
 * half, dark for the second. A counted alert stops by itself after MainApplication.time blinks and
 * then sends message 200 to the handler given to flashOn; any other alert blinks until flashOff.
 */
public class GalaxyTorchService extends Service implements Runnable {

	private static GalaxyTorchService running;
	private static Handler finishHandler;

	private Handler handler = new Handler();
	private Camera camera;
	private Vibrator vibrator;
	private boolean counted, vibrate, lit;
	private int blinks;

	public static void flashOn(Context context, boolean counted,
			boolean vibrate, Handler handler) {
		finishHandler = handler;
		Intent intent = new Intent(context, GalaxyTorchService.class);
		intent.putExtra("counted", counted);
		intent.putExtra("vibrate", vibrate);
		context.startService(intent);
	}

	public static void flashOff(Context context) {
		if (running != null)
			running.stopFlash();
		context.stopService(new Intent(context, GalaxyTorchService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new alert starts its blinks afresh.
		stopFlash();
		counted = intent.getBooleanExtra("counted", true);
		vibrate = intent.getBooleanExtra("vibrate", false);
		blinks = 0;
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			// The camera is busy or missing: nothing can blink.
		}
		if (camera == null) {
			stopSelf();
		} else {
			running = this;
			camera.startPreview();
			handler.post(this);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void run() {
		long half = MainApplication.getInstance().getFreqMillus() / 2;
		if (!lit) {
			setTorch(true);
			if (vibrate)
				vibrator.vibrate(half);
		} else {
			setTorch(false);
			blinks++;
			if (counted && blinks >= MainApplication.getInstance().time) {
				stopFlash();
				stopSelf();
				if (finishHandler != null)
					finishHandler.sendEmptyMessage(200);
				return;
			}
		}
		handler.postDelayed(this, half);
	}

	private void setTorch(boolean on) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH
				: Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		lit = on;
	}

	private void stopFlash() {
		handler.removeCallbacks(this);
		if (camera != null) {
			setTorch(false);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (vibrator != null)
			vibrator.cancel();
		if (running == this)
			running = null;
	}

	@Override
	public void onDestroy() {
		stopFlash();
		super.onDestroy();
	}
}

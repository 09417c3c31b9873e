/*
 * Loads app icons on a new thread per request and delivers them through a Handler on the thread
 * that built the loader. lock pauses loading while the list scrolls, and unlock wakes every
 * waiting thread. Each thread then loads only if its position lies in the range from setLoadLimit,
 * or if lock has never been called.
 */
package com.torvatia.flashalert;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public class IconLoaderAsync {
  /**
   * mAllowLoad gates waiting threads and delivery. firstLoad stays true until the first lock, so
   * every request loads before any scroll.
   */
  private boolean mAllowLoad = true;
  private boolean firstLoad = true;
  private int mStartLoadLimit = 0;
  private int mStopLoadLimit=0;

  private Object lock = new Object();
  private PackageManager pm;
  public IconLoaderAsync(Context context){
	   pm = context.getPackageManager();
  }
  
  private Drawable loadIcon(ApplicationInfo appInfo) {
      return pm.getApplicationIcon(appInfo);
  }
  
  public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
    if (startLoadLimit <= stopLoadLimit) {
        mStartLoadLimit = startLoadLimit;
        mStopLoadLimit = stopLoadLimit;
    }
  }

  public void restore() {
    mAllowLoad = true;
    firstLoad = true;
  }
 
  public void lock() {
    mAllowLoad = false;
    firstLoad = false;
  }

  public void unlock() {
    mAllowLoad = true;
    synchronized (lock) {
      lock.notifyAll();
    }
  }
  
  public void loadIcon(final Integer position, final ApplicationInfo appInfo, final OnIconLoadListener listener){
    new Thread() {

       @Override
       public void run() {

         // Blocks until notifyAll in unlock. An interrupt just continues.
         // Checked under the lock, so an unlock between the check and the wait is not missed.
         synchronized (lock) {
           if (!mAllowLoad) {
              try {
                lock.wait();
              }
              catch (InterruptedException e) {
              }
           }
         }

         if (mAllowLoad && firstLoad) {
           doLoadIcon(appInfo, listener);
         }

         if (mAllowLoad && position <= mStopLoadLimit
             && position >= mStartLoadLimit) {
           doLoadIcon(appInfo, listener);
         }

       }
     }.start();
  }
 
  private void doLoadIcon(final ApplicationInfo appInfo, final OnIconLoadListener mListener) {
    final Drawable d = loadIcon(appInfo);
    
    // Delivery is dropped if loading was locked again after the icon was fetched.
    handler.post(new Runnable() {
       @Override
       public void run() {
         if (mAllowLoad) {
           mListener.onIconLoad(d,appInfo.packageName);
         }
       }
    });
  }

  /**
   * The no-argument Handler binds to the constructing thread's Looper. AppAdapter builds the
   * loader in onCreate, so callbacks run on the UI thread.
   */
  final Handler handler = new Handler();

  public interface OnIconLoadListener {
    void onIconLoad(Drawable drawable, String packagename);
  }
}

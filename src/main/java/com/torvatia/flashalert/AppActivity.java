/*
 * Shows every installed app except this one in a checkable list. A background AsyncTask builds
 * each entry and hands it to the UI thread, which appends it and refreshes the list; the list is
 * sorted once loading ends. Every refresh recomputes each row's checked flag from
 * MainApplication's appModel, which selects none, all, or reads per-app "app_" keys. Tapping a row
 * switches to per-app mode and stores its key, and the select-all button flips between all and
 * none. Row icons come from IconLoaderAsync, which pauses while the list scrolls.
 */
package com.torvatia.flashalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvatia.calert.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppActivity extends BaseActivity implements View.OnClickListener {

	private ListView mListView;
	private AppAdapter mAdapter;
	private TextView loadingText;
	/**
	 * Percent of packages walked so far. The skipped own package still counts, so the 3rd of 200
	 * packages gives 3*100/200 = 1.
	 */
	private int progress = 0;
	/** One thread writes the per-app keys, so those of quick taps land in tap order. */
	private static final ExecutorService keyWriter = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app);
		
		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new AppAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		loadingText = (TextView) findViewById(R.id.loadingtxt);
		
		loadApps();
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.allsel).setOnClickListener(this);
	}
	
	private void loadApps() {
		AsyncTask<Void, AppInfo, Boolean> task = new AsyncTask<Void, AppInfo, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				int i=0;
				List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
				for (PackageInfo packageInfo : packages) {
					i++;
					if (packageInfo.packageName.equals(getPackageName()))
						continue;
					progress = i*100/packages.size();
					if (progress>=100)
						progress = 100;
					// The label lookup runs here, off the UI thread; publishProgress then passes
					// the entry to onProgressUpdate on the UI thread.
					AppInfo apkInfo = createAppInfo(packageInfo);
					publishProgress(apkInfo);
				}
				return true;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				findViewById(R.id.loading).setVisibility(View.VISIBLE);
			}
			
			protected void onProgressUpdate(AppInfo... values) {
				super.onProgressUpdate(values);
				AppInfo info = values[0];
				mAdapter.add(info);
				// The list must hear of each add, or a layout pass meets a count it does not know.
				mAdapter.notifyDataSetChanged();
				loadingText.setText("正在加载应用，请稍候..."+progress+"%");
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Sort happens once, after loading. The refresh also recomputes every checked flag.
				mAdapter.sort();
				mAdapter.notifyDataSetChanged();
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		};
		task.execute();
	}
	
	private AppInfo createAppInfo(PackageInfo packageInfo) {
		AppInfo apkInfo = new AppInfo(packageInfo.packageName);
		apkInfo.appInfo = packageInfo.applicationInfo;
		apkInfo.title = getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
	    // FLAG_SYSTEM is the lowest bit, so the masked flags equal 1 exactly when the app is a
	    // system app.
	    apkInfo.systemApp = (packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)==1;
		return apkInfo;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.allsel:
			mAdapter.toggleAllSel();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Besides backing the list, it serves as the list's scroll and click listener and as the icon
	 * loader's callback.
	 */
	class AppAdapter extends BaseAdapter implements IconLoaderAsync.OnIconLoadListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
		private List<AppInfo> apps = new ArrayList<AppInfo>();
		private LayoutInflater mInflater;
		private Drawable mDefaultIcon;
		private IconLoaderAsync iconLoader;
		private SharedPreferences sp;
		public AppAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			iconLoader = new IconLoaderAsync(context);
			mDefaultIcon = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		public void add(AppInfo appInfo) {
			apps.add(appInfo);
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public AppInfo getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppInfo app = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.app_list, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
                // The holder goes under a keyed tag so that the plain tag is free to carry the
                // package name.
                convertView.setTag(R.layout.app_list, holder);
            } else {
                holder = (ViewHolder)convertView.getTag(R.layout.app_list);
            }
            // onIconLoad finds the row by this tag, so a recycled view must be retagged with its
            // current app on each bind.
            convertView.setTag(app.packageName);
            holder.title.setText(app.title);
            // A recycled view may still show its previous app's icon, so the default icon covers
            // it until the loaded one arrives.
            holder.icon.setImageDrawable(mDefaultIcon);
            holder.checkBox.setChecked(app.checked);
            
            iconLoader.loadIcon(position, app.appInfo, this);
            
            return convertView;
		}
		
		public void sort() {
			Collections.sort(apps);
		}
		
		// app model: 0 = none selected, 1 = all selected, otherwise per-app preference
		private boolean isAppSelected(String packageName) {
			boolean selected;
			switch (MainApplication.getInstance().appModel) {
			case 1:
				selected = true;
				break;
			case 0:
				selected = false;
				break;
			default:
				selected = sp.getBoolean("app_"+packageName, false);
				break;
			}
			return selected;
		}
		
		/**
		 * Every refresh, including the one after each progress update, first rewrites each flag
		 * from the current model. A tapped flag survives because its key was committed and the
		 * model set to 2.
		 */
		public void notifyDataSetChanged() {
			for (AppInfo app : apps) {
				app.checked = isAppSelected(app.packageName);
			}
			super.notifyDataSetChanged();
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// Touch scroll and fling pause the loader, so threads started for rows passing by wait
			// instead of loading.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				loadIcon();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				iconLoader.lock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				iconLoader.lock();
				break;
			}
		}
		
		public void loadIcon() {
			int start = mListView.getFirstVisiblePosition();
			int end = mListView.getLastVisiblePosition();
			// Clamps end so the range stays within the list. With an empty list end becomes -1,
			// setLoadLimit ignores 0..-1, and the old limits stay.
			if (end >= getCount()) {
				end = getCount() - 1;
			}
			iconLoader.setLoadLimit(start, end);
			iconLoader.unlock();
		}
	 
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onIconLoad(Drawable drawable, String packagename) {
			// A row that was scrolled away or rebound to another app no longer carries this tag,
			// so the icon is dropped.
			if (drawable != null) {
				View view = mListView.findViewWithTag(packagename);
				if (view != null) {
					ImageView image = (ImageView)view.findViewById(R.id.icon);
					image.setImageDrawable(drawable);
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AppInfo app = getItem(position);
			CheckBox check = (CheckBox) view.findViewById(R.id.check);
			// The checkbox is toggled in place instead of refreshing the list; its new state
			// decides whether the key is added or removed.
			check.toggle();
			app.checked = check.isChecked();
			SharedPreferences.Editor editor = sp.edit();
			if (app.checked) {
				editor.putBoolean("app_"+app.packageName, true);
			} else {
				editor.remove("app_"+app.packageName);
			}
			// Any tap moves to per-app mode, so later refreshes read the keys. The key change and
			// the mode commit together.
			MainApplication.getInstance().appModel = 2;
			editor.putInt(Constants.APP_MODEL, 2).commit();
		}
		
		public void toggleAllSel() {
			// An empty list counts as all selected, so a toggle before anything loads selects
			// none. Example: 5 apps with one unchecked give allSel true, model 1, and keys for all
			// 5.
			final boolean allSel = !isAllSel();
			for (AppInfo app : apps) {
				app.checked = allSel;
			}
			final SharedPreferences.Editor editor = sp.edit();
			MainApplication.getInstance().appModel = allSel?1:0;
			// The model is committed here and read back by the refresh at the end, so rows update
			// before the worker writes the keys.
			editor.putInt(Constants.APP_MODEL, MainApplication.getInstance().appModel).commit();
			
			// A copy, as loading may still add to the list while the keys are written.
			final List<AppInfo> all = new ArrayList<AppInfo>(apps);
			keyWriter.execute(new Runnable(){
				public void run() {
					for (AppInfo app : all){
						if (allSel) {
							editor.putBoolean("app_"+app.packageName, true);
						} else {
							editor.remove("app_"+app.packageName);
						}
					}
					editor.commit();
				}
			});
			notifyDataSetChanged();
		}
		
		/**
		 * Returns false at the first unchecked app, and true when every app is checked or the list
		 * is empty.
		 */
		private boolean isAllSel() {
			boolean isAll = true;
			for (AppInfo app : apps) {
				if (!app.checked) {
					isAll = false;
					break;
				}
			}
			return isAll;
		}
	}
	
	class ViewHolder {
		TextView title;
		ImageView icon;
		CheckBox checkBox;
	}
	
	class AppInfo implements Comparable<AppInfo> {
		public String title;
		public String packageName;
		public ApplicationInfo appInfo;
		public boolean checked;
		private Boolean systemApp;
		
		public AppInfo(String packageName) {
			this.packageName = packageName;
		}

		@Override
		public int compareTo(AppInfo another) {
			// Autoboxing yields the shared Boolean.TRUE and FALSE, so == compares by value.
			// Boolean order puts false first, so user apps precede system apps, and each group is
			// sorted by title.
			return systemApp==another.systemApp?title.compareTo(another.title):systemApp.compareTo(another.systemApp);
		}
	}

}

/*
 * Shows an about screen with the app version, a service line and a web link, and checks for a
 * newer build. onCreate reads the user id and a cached new-edition flag from default shared
 * preferences. Tapping the version row either opens the cached download URL or starts
 * TaskChkNewEdition. That task queries the update server off the UI thread and compares the
 * server's version code with the installed one. onPostExecute then writes the flag and URL back to
 * preferences so a later visit can skip the check; the flag also drives the visibility of
 * ivNewEdition.
 */
package cn.belratec.voip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

public class ActivitySettingAbout extends Activity {
	
	private static final String TAG = "ActivitySettingAbout";

	private SharedPreferences preference;
	private long userid;
	private ImageView ivNewEdition;
	/**
	 * Mirrors the stored new_edition_exists preference. It is read once in onCreate and
	 * TaskChkNewEdition does not update it, so a version found during this visit only takes the
	 * direct-download path after the activity is created again.
	 */
	private boolean newEditionExists = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_about);
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		userid = preference.getLong("userid", 0);
		newEditionExists = preference.getBoolean("new_edition_exists", false);
		// Must run after the preference reads, because the listeners and the initial ivNewEdition
		// visibility use userid and newEditionExists.
		findViewAndSetListeners();
		
		log(" newEditionExists:" + newEditionExists);
	}

	private void findViewAndSetListeners() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.str_fxip_about)
				+ getResources().getString(R.string.fxvoip_app_name));
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView ivWechat = (ImageView) findViewById(R.id.iv_wechat);
		ivWechat.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// userid is 0 when no id was stored, so the toast then shows 0.
				Utils.toast(ActivitySettingAbout.this, "用户ID为 " + userid, Toast.LENGTH_SHORT);
				return true;
			}
		});
		RelativeLayout versionInfo = (RelativeLayout) findViewById(R.id.version_info);
		versionInfo.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				String downloadUrl = preference.getString("new_edition_download_url", null);
				// Both conditions are required: if the flag is true but no URL was saved, the tap
				// falls through to a fresh check instead of opening an empty URI.
				if (newEditionExists && !TextUtils.isEmpty(downloadUrl)) {
					Uri uri = Uri.parse(downloadUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// From HONEYCOMB on, execute runs tasks serially, so the thread pool executor
					// is named to run the check in parallel; older versions only offer execute.
					// The empty URL array is never read by doInBackground.
					new TaskChkNewEdition().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[] {});
				} else {
					new TaskChkNewEdition().execute(new URL[] {});
				}
			}
		});
		ivNewEdition = (ImageView) findViewById(R.id.iv_new_edition);
		if (newEditionExists) {
			ivNewEdition.setVisibility(View.VISIBLE);
		} else {
			ivNewEdition.setVisibility(View.GONE);
		}
		TextView tvTitle0 = (TextView) findViewById(R.id.title_0);
		TextView tvSummary0 = (TextView) findViewById(R.id.summary_0);
		tvTitle0.setText("版本");
		// The number in parentheses is a fixed label, the same one sent as channelid in the update
		// request, not the installed versionCode.
		tvSummary0.setText(getResources().getString(R.string.fxvoip_app_name) + " V" + getVersionName() + "("
				+ "2036" + ")");
		
		TextView tvTitle1 = (TextView) findViewById(R.id.title_1);
		TextView tvSummary1 = (TextView) findViewById(R.id.summary_1);
		tvTitle1.setText("客服电话");
		tvSummary1.setText("4000000000");
		((View)tvTitle1.getParent()).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.dialNumber(ActivitySettingAbout.this, "4000000000");
				finish();
			}
		});
		
		TextView tvTitle2 = (TextView) findViewById(R.id.title_2);
		TextView tvSummary2 = (TextView) findViewById(R.id.summary_2);
		TextView tvSummary2_1 = (TextView) findViewById(R.id.summary_2_1);
		tvTitle2.setText("关于我们");
		tvSummary2.setText(R.string.company_name);
		tvSummary2_1.setText("www.company.example");
		((View)tvTitle2.getParent()).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.company.example");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the fade pair replaces the default closing animation for
		// every path that finishes this screen.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Integer result codes tell onPostExecute which branch to take. downloadUrl is written on the
	 * background thread and read later on the UI thread by onPostExecute and the confirm button.
	 */
	private class TaskChkNewEdition extends AsyncTask<URL, Integer, Integer> {
		ProgressDialog progressDialog;
		final int NETWORK_NO_AVAILABLE = -1;
		final int ALREADY_NEWEST = 1;
		final int NEW_AVAILABLE = 2;
		String downloadUrl = null;
		@Override
		protected Integer doInBackground(URL... urls) {
			log("TaskChkNewEdition doInBackground()");
			// publishProgress makes onProgressUpdate run on the UI thread, which is where the
			// progress dialog is shown.
			publishProgress(1);
			// Starts as NETWORK_NO_AVAILABLE, so any path that never reaches the comparison (no
			// network, null or marker reply, parse exception) is reported as network unavailable.
			int httpResultCode = NETWORK_NO_AVAILABLE;
			if (Utils.isNetworkAvailable(ActivitySettingAbout.this)) {
				try {
					log("CHK_NEW_URL:" + "http://update.example/np/update/ver2.jsp");
					String rsHttp = Utils.doget(ActivitySettingAbout.this, "http://update.example/np/update/ver2.jsp",
							"channelid=" + "2036");
					if (rsHttp != null && !TextUtils.equals(rsHttp, "network_not_available")) {
						// Fields are version code, description, download URL. For example, reply
						// "40,notes,U" with installed versionCode 38 gives NEW_AVAILABLE and
						// downloadUrl U; with installed 40 it gives ALREADY_NEWEST.
						String[] arr = rsHttp.split(",");
						// 最下版本号，版本描述，下载地址
						int newestVersionCode = Integer.parseInt(arr[0]);
						PackageManager pm = getPackageManager();
						PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
						int currentVersionCode = info.versionCode;
						if (currentVersionCode < newestVersionCode) {
							log("检测到新版本，请升级");
							downloadUrl = arr[2];
							httpResultCode = NEW_AVAILABLE;
						} else {
							log("当前已是最新版本");
							httpResultCode = ALREADY_NEWEST;
						}// versionCode<newestVersionCode
					}// 请求成功
				} catch (Exception e) {
					e.printStackTrace();
				}
			}// has network
			return httpResultCode;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog = ProgressDialog.show(ActivitySettingAbout.this, null,"正在检查新版本…");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressDialog.cancel();
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Integer httpResultCode) {
			log("TaskChkNewEdition onPostExecute()");
			// The dialog is dismissed first, whatever the result.
			progressDialog.cancel();
			if (httpResultCode == ALREADY_NEWEST) {
				Utils.toast(ActivitySettingAbout.this, "当前已是最新版本", Toast.LENGTH_SHORT);
				// Clears the cached flag so the badge stays hidden on later visits too.
				preference.edit().putBoolean("new_edition_exists", false).commit();
				ivNewEdition.setVisibility(View.GONE);
			} else if (httpResultCode == NETWORK_NO_AVAILABLE) {
				Utils.toast(ActivitySettingAbout.this, getResources().getString(R.string.network_not_avail_hint),
						Toast.LENGTH_SHORT);
			} else {
				// Reached only for NEW_AVAILABLE, since the other two codes are handled above.
				ivNewEdition.setVisibility(View.VISIBLE);
				// Saving both values lets the version row open the URL directly on a later visit
				// without another request.
				preference.edit().putBoolean("new_edition_exists", true)
						.putString("new_edition_download_url", downloadUrl).commit();
				// 弹出对话框，确认升级？
				AlertDialog.Builder builder;
				// The constructor that takes a theme needs ICE_CREAM_SANDWICH, so older versions
				// use the default theme.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder = new AlertDialog.Builder(ActivitySettingAbout.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				} else {
					builder = new AlertDialog.Builder(ActivitySettingAbout.this);
				}
				builder.setMessage("检测到新版本，确认升级？");
				builder.setTitle("新版本");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						Uri uri = Uri.parse(downloadUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				builder.create().show();
			}
		}
	}

	private String getVersionName() {
		// Returned unchanged when the package lookup throws.
		String version = "未知";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	private void log(String text) {
		// Every message, even routine ones, is logged at error level.
		Log.e(TAG, text);
	}
}

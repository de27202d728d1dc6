package com.norbevan.together;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.widget.ProgressBar;

import com.welranex.together.Together;
import com.welranex.together.ui.dialogs.CustomProgressDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version of the app from the address it is made with, showing the progress in
 * CustomProgressDialogFragment (whose cancel stops it), then hands the package to the installer.
 */
public class UpdateManager {

	/**
	 * The progress dialog's bar, set by the dialog.
	 */
	public ProgressBar mProgress;
	public boolean cancelUpdate;
	private final ActionBarActivity activity;
	private final String packageUrl;

	public UpdateManager(ActionBarActivity activity, String packageUrl) {
		this.activity = activity;
		this.packageUrl = packageUrl;
	}

	public void showDownloadDialog() {
		cancelUpdate = false;
		final CustomProgressDialogFragment dialog = CustomProgressDialogFragment.show(activity, this);
		new AsyncTask<Void, Integer, File>() {
			@Override
			protected File doInBackground(Void... params) {
				File apk = new File(Together.BASE_PATH, "together.apk");
				try {
					apk.getParentFile().mkdirs();
					HttpURLConnection connection = (HttpURLConnection) new URL(packageUrl).openConnection();
					int length = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					try {
						byte[] buffer = new byte[1024];
						int count = 0;
						int read;
						while (!cancelUpdate && (read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
							count += read;
							publishProgress(length > 0 ? count * 100 / length : 0);
						}
					} finally {
						in.close();
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				return cancelUpdate ? null : apk;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				if (null != mProgress) {
					mProgress.setProgress(progress[0]);
				}
			}

			@Override
			protected void onPostExecute(File apk) {
				if (dialog.isAdded()) {
					dialog.dismiss();
				}
				if (null != apk && !cancelUpdate) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		}.execute();
	}
}

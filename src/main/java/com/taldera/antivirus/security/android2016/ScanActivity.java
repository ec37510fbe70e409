/*
 * Runs a ScanFilesTask as soon as the screen is created. It shows each progress report in one text
 * view and the outcome in another, then stores STATUS_OK or STATUS_ERROR through AppPrefs for the
 * main screen to read. The EXTRA_ORIGIN constants tag intents that open this screen from a
 * notification.
 */
package com.taldera.antivirus.security.android2016;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.taldera.antivirus.security.android2016.av.services.ScanFilesTask;
import com.taldera.antivirus.security.android2016.preferences.AppPrefs;

public class ScanActivity extends Activity {

	public static final String EXTRA_ORIGIN = "EXTRA_ORIGIN";
	public static final int ORIGIN_APP_INSTALLED_NOTIF = 1;
	public static final int ORIGIN_SCAN_NOTIF = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		final TextView progressView = findViewById(R.id.progress);
		final TextView resultView = findViewById(R.id.result);

		new ScanFilesTask(this) {
			@Override
			protected void onProgressUpdate(ScanFProgress... progress) {
				// Only progress[0] is used; it fills the scan_progress format with the file name,
				// the files counted so far and the threats found.
				progressView.setText(getString(R.string.scan_progress, progress[0].fileName,
						progress[0].filesCount, progress[0].threatsFound));
			}

			@Override
			protected void onPostExecute(Result result) {
				// On failure the task's message is shown and the stored status keeps its previous
				// value.
				if (!result.success) {
					resultView.setText(result.message);
					return;
				}
				// An empty file list means a clean scan. Otherwise the flagged paths are joined
				// one per line, and the same emptiness test picks the status.
				resultView.setText(result.files.isEmpty() ? getString(R.string.scan_no_threats)
						: TextUtils.join("\n", result.files));
				AppPrefs.getInstance(ScanActivity.this).setStatus(
						result.files.isEmpty() ? "STATUS_OK" : "STATUS_ERROR");
			}
		}.execute();
	}
}

/*
 * Warning screen for the package named in the EXTRA_PCK_NAME extra. It shows that name and can
 * hand the package to the system uninstaller or simply close.
 */
package com.taldera.antivirus.security.android2016;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldera.antivirus.security.android2016.av.receivers.InstallServiceReceiver;

public class ThreatDialogActivity extends Activity {

	private String mPackageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_threat);
		// Read once here, so the shown text and the uninstall request always name the same
		// package.
		mPackageName = getIntent().getStringExtra(InstallServiceReceiver.EXTRA_PCK_NAME);
		((TextView) findViewById(R.id.threat)).setText(getString(R.string.threat_found, mPackageName));
	}

	public void onUninstall(View view) {
		// ACTION_DELETE with a package: URI asks the system to uninstall that package.
		startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + mPackageName)));
	}

	public void onClose(View view) {
		finish();
	}
}

/*
 * Runs on the IntentService worker thread and fetches a one-line version string from the server.
 * When that string is non-null and differs from the locally saved version, it downloads the apps
 * blacklist and the files blacklist into private storage. Each list is written to a .part file and
 * renamed to its final name only after its stream ends. The saved version is updated only after
 * both downloads finish, so a failure in either one makes the next run try again. Network and I/O
 * errors are only logged.
 */
package com.taldera.antivirus.security.android2016.av.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.taldera.antivirus.security.android2016.preferences.AppPrefs;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class GetServerVirusDefsService extends IntentService {

	private static String TAG = "DB_DOWNLOAD";
	private static final String DB_URL = "https://virusdb-updates.example/antivirus/virusdb/";
	private static final String DB_VERSION_FILENAME = "version.html";
	// the system property virusdb.url points the service at another server
	private final String dbUrl = System.getProperty("virusdb.url", DB_URL);

	public GetServerVirusDefsService() {
		super(GetServerVirusDefsService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CheckVersion();
	}

	private void CheckVersion() {
		URL url = null;
		InputStream is = null;
		try {
			url = new URL(dbUrl + DB_VERSION_FILENAME);
			URLConnection uconn = url.openConnection();
			// Both timeouts are 2000 ms, so an unreachable server ends the check quickly with an
			// IOException.
			uconn.setReadTimeout(2000);
			uconn.setConnectTimeout(2000);
			is = uconn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			// Only the first line of the response counts as the version; an empty response gives
			// null and skips the download.
			String dbVersion = in.readLine();
			in.close();
			Log.d(TAG, "Version in server: " + dbVersion);

			String currentVersion = AppPrefs
					.getVirusDBVersion(getApplicationContext());
			// we download the new files only if versions differ on server and
			// local
			if (dbVersion != null && !dbVersion.equals(currentVersion)) {
				DownloadDatabase(dbVersion);
			}

		} catch (MalformedURLException e) {
			Log.d(TAG, "Malformed URL: " + url);
		} catch (IOException e) {
			Log.d(TAG, "Error connecting: " + url);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	private void DownloadDatabase(String version) {
		URL url;
		String FILENAME;
		FileOutputStream fos = null;
		HttpURLConnection uconn = null;
		InputStream in;
		byte[] buffer;
		int len;

		try {
			// Download Blacklisted Apps file
			url = new URL(dbUrl + "blacklist_apps.xml");
			FILENAME = "blacklist_apps.xml";

			uconn = (HttpURLConnection) url.openConnection();
			uconn.setReadTimeout(2000);
			uconn.setConnectTimeout(2000);
			uconn.setRequestMethod("GET");
			uconn.setDoOutput(false);
			uconn.connect();

			// MODE_PRIVATE creates or truncates the .part file in the app's private files
			// directory.
			fos = openFileOutput(FILENAME + ".part", MODE_PRIVATE);

			in = uconn.getInputStream();
			buffer = new byte[1024];
			// read returns -1 at end of stream, which ends the copy loop.
			while ((len = in.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			getFileStreamPath(FILENAME + ".part").renameTo(getFileStreamPath(FILENAME));
			uconn.disconnect();
			Log.d(TAG, "Apps file saved: " + FILENAME);

			// Download Blacklisted Files file
			url = new URL(dbUrl + "blacklist_files.xml");
			FILENAME = "blacklist_files.xml";
			uconn = (HttpURLConnection) url.openConnection();
			uconn.setReadTimeout(2000);
			uconn.setConnectTimeout(2000);
			uconn.setRequestMethod("GET");
			uconn.setDoOutput(false);
			uconn.connect();

			fos = openFileOutput(FILENAME + ".part", MODE_PRIVATE);

			in = uconn.getInputStream();
			buffer = new byte[1024];
			while ((len = in.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			getFileStreamPath(FILENAME + ".part").renameTo(getFileStreamPath(FILENAME));
			uconn.disconnect();
			Log.d(TAG, "Files file saved: " + FILENAME);
			
			// after files and apps are saved we update the current version value
			AppPrefs.saveVirusDBVersion(getApplicationContext(), version);

		} catch (IOException e) {
			Log.d(TAG, "Error:" + e);
		} finally {
			// Releases the stream and connection when an exception skipped the explicit close and
			// disconnect calls above; after a normal run they are already closed.
			IOUtils.closeQuietly(fos);
			if (uconn != null) {
				uconn.disconnect();
			}
		}
		
	}
}

/*
 * End-to-end Robolectric tests of the app's features. A local HTTP server, started once for the
 * class, serves the stubs/virusdb folder, and each test points the virusdb.url system property at
 * it. The tests then drive activities, receivers, services and alarms as the Android host would.
 * Helpers fire the daily alarm and run the services its receiver starts, broadcast package
 * installs to the manifest's receivers, and read posted notifications, shown text and stored
 * status. The server and its port last for the whole class, while tests such as
 * listsMatchExactNamesOnly expect no downloaded lists when they begin.
 */
package com.taldera.antivirus.security.android2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.taldera.antivirus.security.android2016.av.receivers.AVUpdateNotificationReceiver;
import com.taldera.antivirus.security.android2016.av.receivers.InstallServiceReceiver;
import com.taldera.antivirus.security.android2016.av.services.GetServerVirusDefsService;
import com.taldera.antivirus.security.android2016.preferences.AppPrefs;
import com.taldera.antivirus.security.android2016.utils.ApkScan;
import com.taldera.antivirus.security.android2016.utils.FileScan;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import virusdb.VirusDbServer;

// The app's features, run against the virus-definitions server stand-in under stubs/
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private static HttpServer server;
	private Application app;
	private NotificationManager notifications;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; setUp reads the real one back from the server
		// address.
		server = VirusDbServer.start(0, new File("stubs/virusdb"));
	}

	@AfterClass
	public static void stopServer() {
		// A delay of 0 closes the server at once without waiting for open exchanges.
		server.stop(0);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Set before every test because failedDownloadChangesNothing repoints the property at
		// other servers, and downloads go wherever it points.
		System.setProperty("virusdb.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private void download() {
		// Runs the definitions download synchronously on the test thread: handleIntent calls the
		// service's work method directly with an empty intent.
		Robolectric.buildIntentService(GetServerVirusDefsService.class, new Intent()).create()
				.handleIntent();
	}

	// Opens the main screen, which schedules the daily alarm, fires the alarm
	// and runs the services that its receiver starts, as the host would
	private void fireDailyAlarm() throws Exception {
		Robolectric.setupActivity(MainActivity.class);
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm is the one MainActivity just set. Sending its PendingIntent
		// posts the broadcast, and idling the main looper delivers it to the receiver.
		shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Each call pops one queued service start, so the loop also runs any services that these
		// services start in turn, until the queue is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			// IntentService subclasses only do their work through handleIntent; other services get
			// a single onStartCommand with flags 0 and start id 1.
			if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
						.create().handleIntent();
			} else {
				Robolectric.buildService(service.asSubclass(Service.class), intent).create()
						.startCommand(0, 1);
			}
		}
	}

	// Robolectric registers manifest receivers with their actions only, so the
	// intent, with its package: data, goes to each receiver the manifest resolves
	private void installAndBroadcast(String action, String packageName) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// The package is registered with the shadow package manager first, so it exists when the
		// receivers handle the broadcast.
		shadowOf(app.getPackageManager()).installPackage(info);
		Intent intent = new Intent(action, Uri.parse("package:" + packageName));
		// Receivers are built by class name and called directly on the test thread, so whatever
		// they post or start can be asserted right after this returns.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
					.onReceive(app, intent);
		}
	}

	private List<Notification> posted() {
		return shadowOf(notifications).getAllNotifications();
	}

	private String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Downloaded lists live in the app's private files folder, the same place FileScan opens with
	 * openFileInput.
	 */
	private File list(String name) {
		return new File(app.getFilesDir(), name);
	}

	private void click(Activity activity, int label) {
		ArrayList<View> views = new ArrayList<View>();
		// Buttons are found by their label text, and the first match is clicked; an absent label
		// makes views.get(0) throw.
		activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(label),
				View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	private String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String nextStartedActivity() {
		// Each call pops one started-activity intent, so successive calls see successive starts.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private String status() {
		return AppPrefs.getInstance(app).getStatus();
	}

	// Virus definitions and blacklists

	@Test
	public void dailyUpdateDownloadsListsOnlyForNewVersion() throws Exception {
		fireDailyAlarm();
		assertEquals("3", AppPrefs.getVirusDBVersion(app));
		assertEquals(Files.readString(new File("stubs/virusdb/blacklist_files.xml").toPath()),
				Files.readString(list("blacklist_files.xml").toPath()));
		// The second alarm finds the same version 3, so it must not download again, and the
		// deleted apps list stays missing.
		assertTrue(list("blacklist_apps.xml").delete());
		fireDailyAlarm();
		assertFalse(list("blacklist_apps.xml").exists());
	}

	@Test
	public void failedDownloadChangesNothing() throws Exception {
		// The first download stores the served version and lists. The version is then set back to
		// 2, so any later download would count as new.
		download();
		// Nothing listens on loopback port 1, so the next download cannot connect and the version
		// stays 2.
		System.setProperty("virusdb.url", "http://127.0.0.1:1/");
		AppPrefs.saveVirusDBVersion(app, "2");
		download();
		assertEquals("2", AppPrefs.getVirusDBVersion(app));
		// a server with a new version but no lists answers 404 for them
		File folder = Files.createTempDirectory("virusdb").toFile();
		Files.writeString(new File(folder, "version.html").toPath(), "4");
		HttpServer listless = VirusDbServer.start(0, folder);
		System.setProperty("virusdb.url", "http://127.0.0.1:" + listless.getAddress().getPort() + "/");
		// Version 4 is newer than the stored 2, but both lists answer 404. So the version is not
		// saved, and the lists from the first download remain: com.example.malware is still
		// blacklisted.
		download();
		listless.stop(0);
		assertEquals("2", AppPrefs.getVirusDBVersion(app));
		assertTrue(ApkScan.isBlackListed(app, "com.example.malware"));
	}

	@Test
	public void listsMatchExactNamesOnly() {
		// Before any download no list file exists, so nothing matches.
		assertFalse(FileScan.isBlackListed(app, new File("virus.apk")));
		download();
		// Only the file's name is compared, so the folder is irrelevant. virus.ap and com.example
		// are prefixes of listed names and must not match.
		assertTrue(FileScan.isBlackListed(app, new File("/sdcard/Download/virus.apk")));
		assertFalse(FileScan.isBlackListed(app, new File("virus.ap")));
		assertTrue(ApkScan.isBlackListed(app, "com.example.spyware"));
		assertFalse(ApkScan.isBlackListed(app, "com.example"));
	}

	@Test
	public void installCheckWarnsOfListedApps() throws Exception {
		download();
		// A listed install is expected to post an "is malicious" notification, open
		// ThreatDialogActivity with the package name and store STATUS_ERROR.
		installAndBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.malware");
		assertTrue(text(posted().get(0)).endsWith("com.example.malware is malicious"));
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(ThreatDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("com.example.malware", dialog.getStringExtra(InstallServiceReceiver.EXTRA_PCK_NAME));
		assertEquals("STATUS_ERROR", status());

		installAndBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game");
		assertTrue(text(posted().get(0)).endsWith("com.example.game is safe"));
		// Clearing first means the empty check below sees only what ACTION_PACKAGE_REMOVED would
		// post, which must be nothing.
		notifications.cancelAll();
		installAndBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");
		assertTrue(posted().isEmpty());
	}

	@Test
	public void reminderShownOncePerInterval() throws Exception {
		// The first alarm shows the reminder because none was ever shown. Two days later none
		// appears, and two more days later one does, so the default interval exceeds 2 days but is
		// at most 4.
		fireDailyAlarm();
		Notification reminder = posted().get(0);
		assertEquals(app.getString(R.string.notifscan_message), text(reminder));
		// The reminder's content intent opens ScanActivity, tagged ORIGIN_SCAN_NOTIF.
		Intent scan = shadowOf(reminder.contentIntent).getSavedIntent();
		assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(ScanActivity.ORIGIN_SCAN_NOTIF, scan.getIntExtra(ScanActivity.EXTRA_ORIGIN, 0));
		notifications.cancelAll();
		ShadowSystemClock.advanceBy(Duration.ofDays(2));
		fireDailyAlarm();
		assertTrue(posted().isEmpty());
		ShadowSystemClock.advanceBy(Duration.ofDays(2));
		fireDailyAlarm();
		assertEquals(1, posted().size());
	}

	// Screens

	@Test
	public void mainScreenShowsStatusOpensScreensAndSchedulesUpdate() {
		// setupActivity runs onCreate and onResume, so the alarm is scheduled and the status shown
		// at once; with no saved status the OK text appears.
		Activity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(app.getString(R.string.status_ok), shown(main, R.id.status));
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals(AVUpdateNotificationReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		click(main, R.string.scan);
		assertEquals(ScanActivity.class.getName(), nextStartedActivity());
		click(main, R.string.settings);
		assertEquals(SettingsActivity.class.getName(), nextStartedActivity());

		AppPrefs.getInstance(app).setStatus("STATUS_ERROR");
		// A fresh activity is needed because the status text is set only in onResume.
		main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(app.getString(R.string.status_error), shown(main, R.id.status));
	}

	private Activity scan(String storageState) {
		ShadowEnvironment.setExternalStorageState(storageState);
		// Running AsyncTask work inline makes the scan happen during setupActivity, so its results
		// can be read right after.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.setupActivity(ScanActivity.class);
	}

	@Test
	public void scanFindsListedFilesAndSetsStatus() throws Exception {
		download();
		File storage = Environment.getExternalStorageDirectory();
		File virus = new File(storage, "virus.apk");
		File trojan = new File(storage, "Download/trojan.exe");
		assertTrue(trojan.getParentFile().mkdirs() && virus.createNewFile() && trojan.createNewFile()
				&& new File(storage, "notes.txt").createNewFile());
		Activity activity = scan(Environment.MEDIA_MOUNTED);
		// Three files exist and two are listed, so the last progress report reads 3 scanned and 2
		// threats.
		assertTrue(shown(activity, R.id.progress).endsWith("Files scanned: 3\nThreats found: 2"));
		assertTrue(shown(activity, R.id.result).contains(virus.getPath()));
		assertTrue(shown(activity, R.id.result).contains(trojan.getPath()));
		assertEquals("STATUS_ERROR", status());

		assertTrue(virus.delete() && trojan.delete());
		// With the listed files deleted, the rescan finds nothing, shows scan_no_threats and
		// resets the status to STATUS_OK.
		activity = scan(Environment.MEDIA_MOUNTED);
		assertEquals(app.getString(R.string.scan_no_threats), shown(activity, R.id.result));
		assertEquals("STATUS_OK", status());
	}

	@Test
	public void scanShowsWhyItFailed() {
		// With storage unmounted the task fails, and the screen shows the task's message instead
		// of a file list.
		Activity activity = scan(Environment.MEDIA_UNMOUNTED);
		assertEquals("External storage not available", shown(activity, R.id.result));
	}

	@Test
	public void threatDialogUninstallsOrCloses() {
		Intent intent = new Intent(app, ThreatDialogActivity.class)
				.putExtra(InstallServiceReceiver.EXTRA_PCK_NAME, "com.example.malware");
		// setup runs create, start and resume with the package extra set, as an install warning
		// would start it.
		Activity dialog = Robolectric.buildActivity(ThreatDialogActivity.class, intent).setup().get();
		assertTrue(shown(dialog, R.id.threat).contains("com.example.malware"));
		click(dialog, R.string.uninstall);
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.malware", uninstall.getDataString());
		click(dialog, R.string.close);
		// isFinishing reports the finish() call made by onClose.
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void settingsChangeInstallCheckAndReminder() throws Exception {
		download();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		((CheckBoxPreference) settings.findPreference("pref_installCheck")).setChecked(false);
		((ListPreference) settings.findPreference("pref_notificationInterval")).setValue("1 day");
		// With pref_installCheck unchecked, even a listed package posts no notification.
		installAndBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.malware");
		assertTrue(posted().isEmpty());

		fireDailyAlarm();
		notifications.cancelAll();
		// 25 hours exceed the chosen 1 day interval, so the second alarm posts exactly one
		// reminder, the first having been cleared.
		ShadowSystemClock.advanceBy(Duration.ofHours(25));
		fireDailyAlarm();
		assertEquals(1, posted().size());

		notifications.cancelAll();
		((CheckBoxPreference) settings.findPreference("pref_notification")).setChecked(false);
		// With pref_notification off, no reminder appears even after 8 days, far past the
		// interval.
		ShadowSystemClock.advanceBy(Duration.ofDays(8));
		fireDailyAlarm();
		assertTrue(posted().isEmpty());
	}
}

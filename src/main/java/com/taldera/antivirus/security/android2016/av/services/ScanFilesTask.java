/*
 * Walks the whole external storage tree on a background thread, checks every file against the
 * blacklist and collects the matches. The inner walker shares the task's single progress object:
 * after each file it pauses 8 ms, updates the file and threat counters, and publishes that object.
 * doInBackground returns a Result with the matches and the count of visited files. When storage is
 * not mounted, or the scan throws, success is false and the list is null. The progress and
 * completion callbacks are empty in this class.
 */
package com.taldera.antivirus.security.android2016.av.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.taldera.antivirus.security.android2016.utils.FileScan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.DirectoryWalker;

public class ScanFilesTask extends
		AsyncTask<String, ScanFilesTask.ScanFProgress, ScanFilesTask.Result> {

	// Instance fields
	private final Context mContext;
	/**
	 * The same instance is published again and again, so a receiver sees one object that keeps
	 * changing, not a separate snapshot per file.
	 */
	private ScanFProgress progress;

	public ScanFilesTask(Context context) {
		mContext = context;
		progress = new ScanFProgress("", 0, 0);
	}

	@Override
	protected Result doInBackground(String... params) {
		boolean success;
		String message;
		List<File> results = null;
		// The counters are reset at the start of each run.
		progress.filesCount = 0;
		progress.threatsFound = 0;

		// Scan only if external storage is mounted and available
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			try {
				FileScaner scaner = new FileScaner();
				results = scaner.getBlacklisted(Environment
						.getExternalStorageDirectory());
				success = true;
				message = "ok";
			} catch (Exception e) {
				success = false;
				message = "Scan error";
			}

		} else {
			success = false;
			message = "External storage not available";
		}

		return new Result(success, message, results, progress.filesCount);
	}

	@Override
	protected void onProgressUpdate(ScanFProgress... progress) {
	}

	protected void onPostExecute(Result result) {
	}

	public class FileScaner extends DirectoryWalker<File> {
		/**
		 * Create a file list containing the suspected files.
		 *
		 * @param startDirectory
		 *            the directory to start from
		 */
		public List<File> getBlacklisted(File startDirectory) {
			List<File> results = new ArrayList<File>();
			try {
				// An IOException from the walk is caught here, so the list collected up to that
				// point is still returned and the task reports success.
				walk(startDirectory, results);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return results;
		}

		@Override
		protected void handleFile(File file, int depth, Collection<File> results) {
			if (FileScan.isBlackListed(mContext, file)) {
				results.add(file);
				progress.threatsFound++;
			}
			// Short pause after each file
			try {
				Thread.sleep(8);
			} catch (InterruptedException e) {
			}
			// filesCount counts every visited file, matched or not; for example, three files with
			// one match give filesCount 3 and threatsFound 1.
			progress.filesCount++;
			progress.fileName = file.toString();
			publishProgress(progress);
		}
	}

	// Helper class to hold progress info
	public static class ScanFProgress {
		public String fileName;
		public int filesCount;
		public int threatsFound;

		public ScanFProgress(String fileName, int filesCount, int threatsFound) {
			this.fileName = fileName;
			this.filesCount = filesCount;
			this.threatsFound = threatsFound;
		}
	}

	// Helper class to hold results
	public static class Result {
		public final boolean success;
		public final String message;
		public final List<File> files;
		public final int filesCount;

		public Result(boolean success, String message, List<File> files,
				int filesCount) {
			this.success = success;
			this.message = message;
			this.files = files;
			this.filesCount = filesCount;
		}
	}
}

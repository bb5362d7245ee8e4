/*
 * Runs file downloads as queued background work and reports each stage through broadcasts. A start
 * intent carries the source URI, the destination path, an optional Accept header, the rejected
 * MIME types and an overwrite flag. onHandleIntent checks these and passes them to downloadFile,
 * which resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and streams the body
 * through HttpFetcher with a ProgressListener that broadcasts PROGRESS. A CANCEL intent is handled
 * in onStartCommand on the main thread, and onDestroy does the same; both set the volatile
 * cancelled flags that the worker thread reads, after which onHandleIntent broadcasts CANCELLED
 * instead of DOWNLOADED.
 */
package com.mivorio.dev137436.app336974;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile; nothing resets it, so once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the current download, compared against the FROM_URI filter of a CANCEL intent.
	 */
	private volatile String fromUri;
	volatile ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Turns HttpFetcher callbacks into PROGRESS broadcasts; totalBytes grows through addBytes and
	 * is sent along with each progress value.
	 */
	private final class ProgressListener implements HttpFetcher.FetchListener {

		private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

		ProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long bytesDownloaded) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app336974.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev137436.app336974.extra.PROGRESS_BYTES", bytesDownloaded);
				intent.putExtra("com.mivorio.dev137436.app336974.extra.TOTAL_BYTES", totalBytes);
				sendBroadcast(intent);
			}
			// The return value hands the cancelled state back to the fetcher, and once cancelled
			// no further PROGRESS broadcasts go out.
			return cancelled;
		}

        @Override
        public final void addBytes(long bytes) {
            this.totalBytes += bytes;
        }
	}

	/**
	 * Returns null if either argument is null, or on IOException after an ERROR broadcast. Throws
	 * IllegalArgumentException when toPath is a directory and no filename can be guessed.
	 */
	private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptable, boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(
					getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}
		// An existing file is returned as is, with no DOWNLOADING broadcast, and onHandleIntent
		// still reports it as DOWNLOADED.
		if (!overwrite && toFile.exists())
			return toFile;
		WifiManager.WifiLock wifiLock =
			((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(
				WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it however many
				// acquires happened; an acquire that throws UnsupportedOperationException is only
				// logged and the download goes on.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (final UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String filePath = toFile.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev137436.app336974.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev137436.app336974.extra.TO_PATH", filePath);
			sendBroadcast(broadcast);

	        progressListener = new ProgressListener(fromUri);
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            // Connect and read timeouts are 30 and 60 seconds; a null connection skips the
            // download and the file is still returned.
            HttpURLConnection conn = HttpFetcher.open(fromUri, accept, null, 30000, 60000);
            if (conn != null) {
                // A rejected content type becomes a FileNotFoundException, which is an
                // IOException, so it takes the ERROR broadcast path below.
                if (unacceptable != null && HttpFetcher.hasUnacceptableType(conn, unacceptable)) {
                    conn.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpFetcher.download(conn, toFile, progressListener);
            }

		} catch (final IOException e) {
			e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			// isHeld keeps this from releasing a lock whose acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return toFile;
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app336974.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app336974.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand, and is passed over when it arrives here.
		if ("com.mivorio.dev137436.app336974.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.ACCEPT_HEADER");
        ArrayList<String> rejected = intent.getStringArrayListExtra("com.mivorio.dev137436.app336974.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite =
			intent.getBooleanExtra("com.mivorio.dev137436.app336974.extra.OVERWRITE", true);
		// A missing source or destination is reported as ERROR before any work starts; overwrite
		// defaults to true when the extra is absent.
		if (fromUri == null || toPath == null)  {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}
		File file = downloadFile(fromUri, toPath, accept, rejected, overwrite);
		// Cancel wins over success, so a stopped download that still returned a file sends only
		// CANCELLED. A null file means downloadFile already broadcast ERROR, so nothing more is
		// sent.
		if (cancelled) {
			broadcastCancelled(fromUri);
		} else if (file != null) {
			boolean play = intent.getBooleanExtra("com.mivorio.dev137436.app336974.extra.AUTOPLAY", false);
			String filePath = file.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev137436.app336974.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev137436.app336974.extra.TO_PATH", filePath);
			broadcast.putExtra("com.mivorio.dev137436.app336974.extra.AUTOPLAY", play);
			sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null &&
				action.equals("com.mivorio.dev137436.app336974.FileDownloader.action.CANCEL")) {
				String filter = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FROM_URI");
				// A null filter cancels whatever is running, a non-empty one cancels only when it
				// equals the current fromUri, and an empty one cancels nothing.
				if (filter == null || filter.length() > 0 && filter.equals(fromUri)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri);
					stopSelf();
				}
			}
		}
		// The cancel intent still goes to IntentService, which queues it, and onHandleIntent then
		// skips it.
		return super.onStartCommand(intent, flags, startId);
	}
}

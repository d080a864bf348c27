/*
 * Downloads a platform-specific distribution file, installs it, and reports each stage to
 * registered PropertyChangeListeners. start picks an analytics action by OS and checks the
 * configured download URL. It optionally sends an analytics event and then launches the
 * DownloadArchive worker. That worker streams the URL into the temp directory and publishes byte
 * counts, then creates an ExtractArchive worker and blocks on it. The extractor copies from a
 * mounted disk image on macOS, runs the executable on Windows, or hands the package to a local
 * installer elsewhere. Both workers write the outer extractor field and fire events through the
 * shared listener list.
 */
package org.melrafen.installer.thread;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.melrafen.googleanalytics.GoogleAnalyticsTracker;
import org.melrafen.installer.exception.AlreadyInstalledException;
import org.melrafen.installer.exception.SupportException;
import org.melrafen.modeleditor.logger.Log;
import org.melrafen.installer.properties.SystemProperty;
import org.melrafen.installer.utility.FileUtils;
import org.melrafen.installer.utility.Version;
import org.melrafen.installer.utility.event.CopyFileCallback;

/**
 * A Composite Class of DownloadArchive Class and ExtractArchive Class.<br>
 * 
 * 
 */
public class Downloader {
	/**
	 * Tag passed to Log for the debug lines written by both workers.
	 */
	private static final String D_TAG = "Downloader";
	/**
	 * Fired once the connection opens; newValue is a map of response header values plus
	 * "filename".
	 */
	public static final String PROPERTY_CONNECTION_ESTABLISH = "connection_establish";
	/**
	 * newValue is always an Object array holding the message and then the exception.
	 */
	public static final String PROPERTY_ERROR_OCCURED = "error";
	/**
	 * newValue is a map whose "progress" entry is the byte count of a single read, not a running
	 * total.
	 */
	public static final String PROPERTY_RECEIVED_PROGRESS = "received_progress";
	/**
	 * newValue is the absolute path of the saved temporary file.
	 */
	public static final String PROPERTY_CONNECTION_CLOSE = "connection_close";
	/**
	 * newValue is a map of filePath, fileSize and totalNumberOfFiles on macOS; the Linux-like path
	 * fires it once with null.
	 */
	public static final String PROPERTY_COPIED_FILE = "copied_file";
	/**
	 * newValue is the installation directory, or null when the download or install produced none.
	 */
	public static final String PROPERTY_INSTALLATION_FINISH = "instrallation_finish";
	/**
	 * Fired with null values just before the Windows installer is launched.
	 */
	public static final String PROPERTY_INSTALLER_STARTED = "execute_installer";

	/**
	 * Plain list read by fire calls made from worker threads and from the event-dispatch thread.
	 */
	private final List<PropertyChangeListener> listeners;
	/**
	 * Created once in the constructor; a SwingWorker runs at most once, so one Downloader supports
	 * a single start.
	 */
	private DownloadArchive downloader = null;
	/**
	 * Assigned by the download worker only after the file is saved, so it stays null until then;
	 * getApplicationDir, cancel and isDone all check for that.
	 */
	private ExtractArchive extractor = null;
	/**
	 * Directory the macOS path copies into; it must be set before start on macOS because it is
	 * passed to new File.
	 */
	private String installationPath;
	private boolean trackEnabled = false;

	public Downloader() {
		super();
		downloader = new DownloadArchive();
		listeners = new ArrayList<>();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////
	// Observer pattern
	// //////////////////////////////////////////////////////////////////////////////////////////////
	public void addPropertyChangeListener(final PropertyChangeListener l) {
		listeners.add(l);
	}

	public void removePropertyChangeListener(final PropertyChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * Delivers the event synchronously on the calling thread, so events fired from doInBackground
	 * reach listeners on a worker thread, not the Swing event thread.
	 */
	public void firePropertyChangeListener(final String propertyName,
			Object oldValue, Object newValue) {
		// Construct the event to send
		PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName,
				oldValue, newValue);
		// Send the event to registered listeners
		for (PropertyChangeListener l : listeners) {
			l.propertyChange(event);
		}
	}

	public void setInstallationPath(String installationPath) {
		this.installationPath = installationPath;
	}

	public String getInstallationPath() {
		return installationPath;
	}

	/**
	 * Null until the extractor exists; afterwards it is the copied item on macOS, the default
	 * Program Files path on Windows, and null on the Linux-like path.
	 */
	public File getApplicationDir() {
		if (extractor != null) {
			return extractor.getInstallationDirectory();
		}
		return null;
	}

	/**
	 * Enable Google Analytics tracker.
	 * 
	 * @param enable
	 */
	public void setTrackEnabled(boolean enable) {
		this.trackEnabled = enable;
	}

	/**
	 * Whether Google Analytics tracker is enabled or not.
	 */
	public boolean isTrackEnabled() {
		return this.trackEnabled;
	}

	/**
	 * Execute saved url and download, install it.
	 * 
	 * @throws SupportException
	 */
	public void start() throws SupportException {
		StringBuilder buildTrackAction = new StringBuilder();
		StringBuilder buildfname = new StringBuilder();
		// get(index) picks a version component: macOS uses index 1 and the Linux-like branch uses
		// index 0. For example, if get(1) returns "15", the macOS action becomes "osx15".
		Version version = new Version(SystemProperty.getOSVersion());

		try {
			if (SystemProperty.isMacOS()) {
				// For Mac OS X platform
				String osVersion = version.get(1);

				// Save distribute file name
				buildfname.append("osx").append(osVersion).append(".dmg");

				// Save Action for Google Analytics
				buildTrackAction.append("osx").append(osVersion);

			} else if (SystemProperty.isWinOS()) {
				// For Windows platform
				// Save distribute file name
				buildfname.append("win.exe");

				// Save Action for Google Analytics
				buildTrackAction.append("win");
			} else if (SystemProperty.isOtherOS()) {
				// For linux platform
				String osVersion = version.get(0);

				// Save distribute file name
				buildfname.append("el").append(osVersion).append(".x86_64.rpm");

				// Save Action for Google Analytics
				buildTrackAction.append("el").append(osVersion)
						.append(".x86_64");
			}

			// Get url what can be downloaded
			String url = SystemProperty.getDownloadUrl();
			// A null or empty URL ends start with SupportException before any worker runs; no
			// listener event is fired in that case.
			if (url == null || url.isEmpty()) {
				throw new SupportException(String.format(
						"Does not supported your platform (%s %s)",
						SystemProperty.getOSName(), version.toString()));
			}

			// Get action title for Google Analytics
			String trackAction = SystemProperty
					.getGoogleAnalyticsAction(buildTrackAction.toString());

			// The tracking event is sent before the download launches, and only after
			// setTrackEnabled(true).
			if (isTrackEnabled()) {
				// Tracking the GoogleAnanlytics
				GoogleAnalyticsTracker tracker = new GoogleAnalyticsTracker(
						SystemProperty.getGoogleAnalyticsUUID());
				tracker.trackEvent("Installer-from-Garuda", "MelraFen",
						trackAction);
			}

			// Start downloading
			downloader.setUrl(url);
			// Returns at once; downloading and extraction continue on SwingWorker threads, and
			// results arrive only through listener events.
			downloader.execute();
		} catch (MalformedURLException ex) {
			// Only the String overload of setUrl throws here, so the worker has not run yet;
			// cancelling it keeps a later execute from running it.
			if (downloader != null) {
				downloader.cancel(true);
			}
			firePropertyChangeListener(Downloader.PROPERTY_ERROR_OCCURED, null,
					new Object[] { ex.getMessage(), ex });
		}
	}

	/**
	 * Only sets the worker's flag; the read loop then sleeps in 500 ms steps and keeps the
	 * connection open.
	 */
	public void pause() {
		downloader.pause();
	}

	public void resume() {
		downloader.resume();
	}

	/**
	 * method to stop downloading and extracting.
	 * 
	 */
	public void cancel() {
		// Cancel the install process
		// Stop downloading
		if (downloader != null && !downloader.isDone()) {
			// Cancel the downloading thread.
			downloader.cancel(true);
		}

		// If the extaction has been started.
		if (extractor != null && !extractor.isDone()) {
			// cancel(true) interrupts the worker thread, but an external process keeps running
			// unless destroyed, so it is destroyed as well.
			extractor.cancel(true);
			if (extractor.process != null) {
				extractor.process.destroy();
			}
		}
	}

	/**
	 * True only when the download worker has finished and the extractor both exists and has
	 * finished; a download that ends before extraction starts leaves this false.
	 */
	public boolean isDone() {
		return downloader.isDone()
				&& (extractor != null && extractor.isDone());
	}

	/**
	 * An inner class for downloading file from url.<br>
	 * This class need a url to be downloaded, you can execute by using
	 * setUrl--
	 * 
	 */
	class DownloadArchive extends SwingWorker<File, Map<String, Object>> {
		/**
		 * Must be set through setUrl before execute; doInBackground dereferences it.
		 */
		private URL targetUrl;

		/**
		 * Volatile so the background read loop sees pause and resume calls made from another
		 * thread.
		 */
		private volatile boolean isPaused = false;

		/**
		 * Constructor.
		 */
		public DownloadArchive() {
			super();
		}

		/**
		 * Methof for setting remote url to be downloaded
		 * 
		 * @param url
		 *            to be downloaded
		 * @throws MalformedURLException
		 */
		public void setUrl(String url) throws MalformedURLException {
			setUrl(new URL(url));
		}

		/**
		 * method for setting remote url.
		 * 
		 * @param url
		 */
		public void setUrl(URL url) {
			this.targetUrl = url;
		}

		/**
		 * method to pause to download.
		 */
		public synchronized void pause() {
			isPaused = true;
		}

		/**
		 * method to resume to download.
		 */
		public void resume() {
			isPaused = false;
		}

		/**
		 * Runs on the event-dispatch thread with batches of published maps; several publish calls
		 * may be coalesced, so each map is fired separately and no byte count is lost.
		 */
		@Override
		protected void process(List<Map<String, Object>> chunks) {
			for (Map<String, Object> params : chunks) {
				firePropertyChangeListener(
						Downloader.PROPERTY_RECEIVED_PROGRESS, null, params);
			}
		}

		@Override
		protected File doInBackground() throws Exception {
			String dlfilepath = "";
			BufferedInputStream instream = null;
			FileOutputStream tmpFile = null;

			try {
				Log.d(D_TAG, "doInBackground");

				// Establish connect to url to be downloaded
				HttpURLConnection conn = (HttpURLConnection) targetUrl
						.openConnection();
				// Built from the whole URL string only to take its last path segment as the file
				// name; a URL ending in /dist/win.exe gives win.exe.
				File file = new File(targetUrl.toString());
				if (conn != null) {
					// If succeed establish a connection, fire event.
					Map<String, Object> params = new HashMap<>();
					params.put("content-type", conn.getContentType());
					// HttpURLConnection reports -1 when the length is unknown, so listeners
					// computing a percentage must handle that.
					params.put("content-length", conn.getContentLength());
					params.put("content-encoding", conn.getContentEncoding());
					// Date, expiration and last-modified are milliseconds since the epoch, or 0
					// when the header is absent.
					params.put("date", conn.getDate());
					params.put("expiration", conn.getExpiration());
					params.put("last-modified", conn.getLastModified());
					params.put("filename", file.getName());
					firePropertyChangeListener(
							Downloader.PROPERTY_CONNECTION_ESTABLISH, null,
							params);

					instream = new BufferedInputStream(conn.getInputStream());

					// Saved under the temp directory with the URL's file name; FileOutputStream
					// overwrites any existing file of that name.
					dlfilepath = new File(SystemProperty.getTmpDir(),
							file.getName()).getAbsolutePath();
					tmpFile = new FileOutputStream(dlfilepath);

					int avail;
					// Each progress event covers at most 1024 bytes.
					byte[] bytes = new byte[1024];

					// read buffer from url, and repeat till reads whole
					// information.
					while (true) {
						// Pause is checked before every read, so it takes effect after the current
						// read and then polls every 500 ms; the loop ends once read returns -1 at
						// the end of the stream.
						if (isPaused) {
							// If paused
							Thread.sleep(500);
						} else if ((avail = instream.read(bytes)) > 0) {
							// Save the readed buffer to temporary file.
							tmpFile.write(bytes, 0, avail);

							// fire the progress
							Map<String, Object> progressParams = new HashMap<>();
							// This is a per-read count that listeners must sum; for example, reads
							// of 1024, 1024 and 300 bytes total 2348.
							progressParams.put("progress", new Integer(avail));
							publish(progressParams);
						} else {
							break;
						}
					}

					// close the url connection
					conn.disconnect();
					// Closed before extraction so the whole file is flushed to disk; the second
					// close in finally has no effect on an already closed stream.
					tmpFile.close();

					// fire event after connection was closed.
					firePropertyChangeListener(
							Downloader.PROPERTY_CONNECTION_CLOSE, null,
							dlfilepath);

					// start extract archive
					extractor = new ExtractArchive();
					extractor.setFilePath(dlfilepath);
					// The extractor runs on its own worker thread and get below waits for it, so
					// this worker's done fires only after installation ends.
					extractor.execute();

					// block current thread until extractor has been finished.
					extractor.get();

					// return the installation directory
					return extractor.getInstallationDirectory();
				}
				// Reached only when openConnection returned null.
				throw new ConnectException("Lost network connection");

			} catch (CancellationException ex) {
				// A failure thrown from here reaches done wrapped in ExecutionException by get.
				throw new CancellationException("Installation was canceled.");
			} catch (InterruptedException ex) {
				throw new InterruptedException("Installation was canceled.");
			} catch (ExecutionException ex) {
				// Unwraps the extractor's failure, for example AlreadyInstalledException, so it
				// becomes this worker's failure; the cast requires the cause to be an Exception.
				throw (Exception) ex.getCause();
			} finally {
				// Runs on every exit path, including cancellation, so the network stream and the
				// temp file are closed.
				if (instream != null) {
					instream.close();
					instream = null;
				}
				if (tmpFile != null) {
					tmpFile.close();
					tmpFile = null;
				}
			}
		}

		@Override
		protected void done() {
			File installedDir = null;
			try {
				// Does not block, because done runs after completion; a cancelled worker throws
				// CancellationException here instead.
				installedDir = get();
			} catch (CancellationException ex) {
				firePropertyChangeListener(Downloader.PROPERTY_ERROR_OCCURED,
						null, new Object[] { ex.getMessage(), ex });
			} catch (InterruptedException ex) {
				firePropertyChangeListener(Downloader.PROPERTY_ERROR_OCCURED,
						null, new Object[] { ex.getMessage(), ex });
			} catch (ExecutionException ex) {
				firePropertyChangeListener(Downloader.PROPERTY_ERROR_OCCURED,
						null, new Object[] { ex.getMessage(), ex });
			} finally {
				// Fire installation finish.
				firePropertyChangeListener(
						Downloader.PROPERTY_INSTALLATION_FINISH, null,
						installedDir);
			}
		}
	}

	/**
	 * This inner class will be called from <i>Downloader</i> class, and
	 * extracts the downloaded archive file.<br>
	 * 
	 * 
	 */
	class ExtractArchive extends SwingWorker<File, Map<String, Object>>
			implements CopyFileCallback {
		private String archiveFilePath;
		/**
		 * The current external process; Downloader.cancel destroys it, and on macOS it is finally
		 * replaced by the unmount process.
		 */
		private Process process = null;
		private File installationDir = null;
		/**
		 * Counted before copying so every progress callback can report the total.
		 */
		private int totalFilesCount = 0;

		/**
		 * Constructor.
		 */
		public ExtractArchive() {
			super();
		}

		/**
		 * Method for setting file path.
		 * 
		 * @param filePath
		 */
		public void setFilePath(String filePath) {
			this.archiveFilePath = filePath;
		}

		/**
		 * Method for returning extracted path.
		 * 
		 * @return extracted file path
		 */
		public File getInstallationDirectory() {
			return installationDir;
		}

		private File doInBackgroundOnMacOS() throws IOException,
				AlreadyInstalledException, InterruptedException {
			// Mounts the downloaded image without verification; the exit status is checked after
			// waitFor.
			String[] cmd = { "hdiutil", "mount", "-noverify", archiveFilePath };
			Log.d(D_TAG, String.join(" ", cmd));
			Runtime runtime = Runtime.getRuntime();
			process = runtime.exec(cmd);

			// wait till finish
			int result = process.waitFor();

			if (result != 0) {
				throw new IOException("Could not mount the "
						+ new File(archiveFilePath).getName());
			}

			String mountPath = null;
			String physicalPath = null;
			InputStream in = process.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				// The first output line containing the product name is split on tabs: field 0 is
				// kept for the unmount command and field 2 is the mount point.
				if (line.contains("MelraFen")) {
					String[] outputs = line.split("\t", 0);
					mountPath = outputs[2];
					physicalPath = outputs[0];
					break;
				}
			}
			br.close();
			in.close();

			File mountFile = new File(mountPath);
			installationDir = new File(getInstallationPath());

			File[] files = mountFile.listFiles();
			File targetDir = null;
			// The first mounted entry whose name contains the product name is the item copied.
			for (File f : files) {
				String filename = f.getName();
				if (filename.contains("MelraFen")) {
					targetDir = f;
					break;
				}
			}
			try {
				if (targetDir != null) {
					totalFilesCount = FileUtils
							.numberOfFilesInDirectory(targetDir);

					// valid is where the copy lands: the installation path plus the item's name.
					// If it already exists, installationDir is pointed at it and
					// AlreadyInstalledException is thrown.
					File valid = new File(installationDir.getPath(),
							targetDir.getName());
					if (!valid.exists()) {
						FileUtils.copy(targetDir, installationDir, this);

						// The returned directory is the copied item itself, not its parent.
						installationDir = valid;
					} else {
						installationDir = valid;

						throw new AlreadyInstalledException(
								"MelraFen was Already Installed.");
					}
				} else {
					throw new FileNotFoundException(
							"MelraFen was not found");
				}
			} catch (AlreadyInstalledException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			} finally {
				// unmount the disk image.
				cmd = new String[] { "umount", physicalPath };
				Log.d(D_TAG, String.join(" ", cmd));
				runtime = Runtime.getRuntime();
				process = runtime.exec(cmd);
			}
			return installationDir;
		}

		@Override
		protected void process(List<Map<String, Object>> chunks) {
			for (Map<String, Object> params : chunks) {
				firePropertyChangeListener(Downloader.PROPERTY_COPIED_FILE,
						null, params);
			}
		}

		@Override
		public void onCallback(String filePath, long fileSize) {
			Map<String, Object> params = new HashMap<>();
			params.put("filePath", filePath);
			params.put("fileSize", new Long(fileSize));
			params.put("totalNumberOfFiles", new Integer(totalFilesCount));
			publish(params);
		}

		private File doInBackgroundOnWinOS() throws Exception {
			try {
				Log.d(D_TAG, archiveFilePath);
				// Executing command of win
				Runtime runtime = Runtime.getRuntime();
				// Fire installer started
				firePropertyChangeListener(
						Downloader.PROPERTY_INSTALLER_STARTED, null, null);
				// cmd /c runs the downloaded executable, and waitFor blocks until that installer
				// exits; any non-zero exit code fails the install.
				process = runtime.exec(new String[] { "cmd", "/c", archiveFilePath });

				if (process.waitFor() != 0) {
					throw new Exception("Could not execute the Installer.");
				}

				// Windows OSではExecutableのインストーラーのため具体的なInstallation
				// Directoryがわからないかつ，ユーザーが指定できるので，とりあえず，デフォルトの位置を返す．
				String programFiles = System.getenv("ProgramFiles(x86)") != null ? System.getenv("ProgramFiles(x86)") : System.getenv("ProgramFiles");
				// The chosen directory cannot be read back from the installer, so the default
				// location is reported: the x86 Program Files variable when it is defined,
				// otherwise ProgramFiles, plus the separator and the product folder.
				String installPath = new StringBuilder(programFiles)
						.append(File.separator)
						.append("MelraFen").toString();
				Log.i(getClass().getName(), "installation path: "
						+ installPath);
				installationDir = new File(installPath);
				return installationDir;
			} finally {
				// Runs even after a failure, so the installer process is always destroyed when
				// this method returns.
				if (process != null) {
					process.destroy();
				}
			}
		}

		private File doInBackgroundOnOtherOS() throws Exception {
			Log.d(D_TAG, archiveFilePath);
			// Hands the downloaded package to the local package installer.
			ProcessBuilder builder = new ProcessBuilder(
					"/usr/bin/gpk-install-local-file", archiveFilePath);

			// Notify and start copying
			firePropertyChangeListener(Downloader.PROPERTY_COPIED_FILE, null,
					null);
			process = builder.start();

			BufferedReader checkErr = new BufferedReader(
					new InputStreamReader(process.getErrorStream()));
			// Only the first stderr line decides the outcome: no line or an empty one means
			// success with a null directory, otherwise its text becomes the failure message.
			// readLine blocks until the process writes a line or closes stderr.
			String errMsg = checkErr.readLine();
			if (errMsg == null || errMsg.isEmpty()) {
				return null;
			}
			throw new Exception(errMsg);
		}

		@Override
		protected File doInBackground() throws Exception,
				AlreadyInstalledException {
			Log.d(D_TAG, "Extractor: doInBackgroud");
			try {
				if (SystemProperty.isMacOS()) {
					// macOSの処理
					return doInBackgroundOnMacOS();
				} else if (SystemProperty.isWinOS()) {
					// Windows OSの処理
					return doInBackgroundOnWinOS();
				} else if (SystemProperty.isOtherOS()) {
					// Linux系のOSの処理
					return doInBackgroundOnOtherOS();
				} else {
					// 他のOSは，サポートしない．
					return null;
				}
			} catch (CancellationException ex) {
				// A cancellation caught here returns null; only the Windows branch destroys its
				// process.
				if (SystemProperty.isMacOS()) {
					// macOSの処理
				} else if (SystemProperty.isWinOS()) {
					// Windows OSの処理
					if (process != null) {
						process.destroy();
					}
				} else if (SystemProperty.isOtherOS()) {
					// Linux系のOSの処理
				} else {
					// 他のOSは，サポートしない．

				}
				return null;
			}
		}
	}
}

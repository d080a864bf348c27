/*
 * Downloads one model revision from the model server as a zip, extracts its .isml or .phml entry
 * into the working directory, and copies it to the caller's target file. The constructor checks
 * the ID, version and target, and records ID and version in mHeaderMap. buildResponse parses the
 * server payload and streams the zip, reporting progress 0-50, and unZip reports 50-100 while
 * extracting. The result is a Response carrying the target file, which MenuGaruda reads after the
 * task reaches DONE. A revision whose extracted file already exists is reused instead of being
 * written again.
 */
package org.melrafen.phdbclient.modeldb;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.melrafen.modeleditor.logger.Log;
import org.melrafen.phdbclient.modeldb.annotation.ModelDbApi;
import org.melrafen.phdbclient.preferences.SystemProperty;
import org.melrafen.modeleditor.xmlviewer.utilitiy.FileUtility;

@ModelDbApi(useToken = false)
public class GetModelFileApi extends Api implements ModelDbConstants {

    /**
     * mid: string; version: string Return file or message(No model / Copy needed).
     */
    public static final String KEY_ID = "mid";
    public static final String KEY_VERSION = "version";

    public static final String BATIK_CONFIGURATION_SUBDIRECTORY = ".phdbclient";

    private final String mId;
    private final String mVersion;
    private final File mSaveTo;
    /**
     * Null until buildResponse has extracted the zip; the accessor below returns it as it stands.
     */
    private File mDownloadedFile;

    GetModelFileApi(File saveTo, String id, String version) {
        super(MODEL_DOWNLOAD, "GET");

        if ((id == null) || id.isEmpty()) {
            throw new IllegalArgumentException("id cannot be null or emtpy");
        }
        if ((version == null) || version.isEmpty()) {
            throw new IllegalArgumentException("version cannot be null or emtpy");
        }
        if ((saveTo == null)) {
            throw new IllegalArgumentException("saveTo cannot be null");
        }

        // Stars are stripped from the ID, so "12*" is stored and sent as "12". The same stripped
        // value names the zip and the extracted file.
        mId = id.replace("*", "");
        mVersion = version;
        mSaveTo = saveTo;
        mDownloadedFile = null;

        mHeaderMap.put(KEY_ID, mId);
        mHeaderMap.put(KEY_VERSION, mVersion);
    }

    public String getID() {
        return mId;
    }

    public String getVersion() {
        return mVersion;
    }

    public File mDownloadedFile() {
        return mDownloadedFile;
    }

    /**
     * get() is called only to let the task settle. Its failures are dropped here because the
     * MenuGaruda listener calls get() itself on DONE and reports them.
     */
    @Override
    protected void done() {
        try {
            get();
        } catch (ExecutionException ex) {
        } catch (InterruptedException ex) {
        } catch (CancellationException ex) {
        }
    }

    /**
     * Extracts the .isml and .phml entries of a zip file into a directory.
     * If this revision's extracted file already exists, its path is returned at once.
     *
     * @param from path of the zip file
     * @param to directory path the entries are written to
     * @return path of the last extracted file, or null if none was found
     * @throws InterruptedException
     * @throws IOException
     * @throws InvocationTargetException
     */
    private String unZip(String from, String to) throws InterruptedException, IOException, InvocationTargetException {
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        DataOutputStream dout = null;

        try {
            zin = new ZipInputStream(new FileInputStream(from));
            ZipEntry entry = null;
            String retval = null;

            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    File directory = new File(to, entry.getName());
                    // Each entry's resolved path is checked against the target directory. An entry
                    // whose name leads out of it, such as "../x", fails the whole extraction with
                    // an IOException.
                    if (!isWithinDirectory(to, directory)) {
                        throw new IOException("Invalid zip entry : " + entry.getName());
                    }
                    if (!directory.exists()) {
                        if (!directory.mkdirs()) {
                            throw new IOException("Cannot create a directory : " + directory.getPath());
                        }
                    }
                    // Only .isml and .phml entries are written; every other file entry falls into
                    // the empty branch below and is skipped.
                    zin.closeEntry();
                } else if (!(entry.getName().endsWith(".isml") || entry.getName().endsWith(".phml"))) {
                    // ignore
                } else {
                    // Joins ID, version and entry name, so "12", "3" and "model.phml" give
                    // "12_3_model.phml", appended directly to the directory string. If that string
                    // lacks a trailing separator, the path lands beside the directory and the
                    // check below rejects it.
                    String tmpfname = mId + "_" + mVersion + "_" + entry.getName();
                    File tmpf = new File(to + tmpfname);
                    if (!isWithinDirectory(to, tmpf)) {
                        throw new IOException("Invalid zip entry : " + entry.getName());
                    }
                    // An existing file for this ID, version and entry ends the extraction at once
                    // with progress 100; any later entries in the zip are not read.
                    if (tmpf.exists()) {
                        tmpf.setReadOnly();
                        Log.i(this.getClass().getName(), "Unpack...  100");
                        setProgress(100);
                        return tmpf.getPath();
                    }

                    retval = tmpf.getPath();
                    tmpf.createNewFile();

                    // The extracted copy is removed when the JVM exits, so it is reused only
                    // within the same run.
                    tmpf.deleteOnExit();

                    fout = new FileOutputStream(tmpf);

                    dout = new DataOutputStream(fout);
                    byte[] b = new byte[1024];
                    int len = 0;
                    long readSize = 0;
                    // getSize returns -1 when the zip does not record the entry size, in which
                    // case progress stays at 50.
                    long fileSize = entry.getSize();

                    while ((len = zin.read(b)) != (-1)) {
                        readSize += len;
                        // Maps extraction onto the second half of the bar. For example, 1024 of
                        // 4096 bytes gives 1024/4096*50+50 = 62.5, reported as 62.
                        float progress = fileSize > 0 ? (float) readSize / fileSize * 50.0F + 50.0F : 50.0F;
                        Log.i(this.getClass().getName(), "Unpack...  " + (int) progress);
                        setProgress((int) progress);
                        dout.write(b, 0, len);
                    }
                    dout.flush();
                    fout.flush();
                    dout.close();
                }
            }
            // With several matching entries, the path of the last one written is returned; if the
            // zip held none, the result is null.
            return retval;
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (dout != null) {
                dout.close();
            }
            if (fout != null) {
                fout.close();
            }
            if (zin != null) {
                zin.close();
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first; a
     * null or empty dir means the current directory. The separator is appended to the base before
     * the prefix test, so "/data/work2" does not count as inside "/data/work".
     */
    private static boolean isWithinDirectory(String dir, File target) throws IOException {
        String basePath = new File((dir == null || dir.isEmpty()) ? "." : dir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    @Override
    protected org.melrafen.phdbclient.modeldb.Response buildResponse(int code, String message, String payload) throws Exception {
        FileOutputStream out = null;
        InputStream in = null;
        File zipfile = null;

        try {
            String[] data = payload.split(",");
            String fileUrlOrMsg = data[0].trim();
            final String command = data[1].trim();
            if (!"download".equals(command)) {
                return new org.melrafen.phdbclient.modeldb.Response(code, "Could not access to ID: " + mId);
            }

            //
            // get
            //
            final String serverUrl = SERVER_URL + fileUrlOrMsg;

            // The first payload field is appended to SERVER_URL, so it must be a path relative to
            // that base.
            URL url = new URL(serverUrl);

            String saveDirPath = SystemProperty.getSystemWorkingDir();

            File saveDir = new File(saveDirPath);
            if (!saveDir.exists()) {
                saveDir.mkdir();
            }

            // The millisecond timestamp keeps zip names for the same ID apart, giving names like
            // "12_<millis>.zip".
            final String basename = new StringBuilder(this.mId).append("_").append(String.valueOf(System.currentTimeMillis())).toString();
            String zipfilepath = saveDirPath + basename + ".zip";
            zipfile = new File(zipfilepath);
            zipfile.deleteOnExit();

            // get http response
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            in = conn.getInputStream();

            out = new FileOutputStream(zipfilepath);
            byte[] b = new byte[1024];

            long fileSize = conn.getContentLength();
            long readSize = 0;
            int count;

            while ((count = in.read(b)) >= 0) {

                // Cancellation is checked once per 1024-byte block. The InterruptedException ends
                // the download, and the finally block still closes the streams and deletes the
                // zip.
                if (isCancelled()) {
                    throw new InterruptedException();
                }

                // download状況を返す
                readSize += count;
                // The download fills the first half of the bar: 1024 of 2048 bytes gives 25.
                // Without a content length, getContentLength returns -1 and progress stays at 0
                // until extraction starts.
                float progress = fileSize > 0 ? (float) readSize / fileSize * 50.0F : 0.0F;
                Log.i(this.getClass().getName(), "Downloading...  " + (int) progress);
                setProgress((int) progress);
                out.write(b, 0, count);

            }

            // response
            int statusCode = conn.getResponseCode();
            String resMsg = conn.getResponseMessage();

            // unzipping downloaded zip file; the result may be a previously extracted file.
            final String downloadedFilePath = unZip(zipfilepath, saveDirPath);
            mDownloadedFile = new File(downloadedFilePath);
            mDownloadedFile.setReadOnly();
            mDownloadedFile.deleteOnExit();

            // The extracted file is always copied to mSaveTo.
            if (!mDownloadedFile.getPath().equals(mSaveTo.getPath())) {
                // The copy is skipped only when the target is the extracted file itself.
                FileUtility.copy(mDownloadedFile, mSaveTo);
            }

            // The Response carries mSaveTo, not the extracted file, so callers always get back the
            // target path they passed in.
            return new Response(statusCode, resMsg, mSaveTo);
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (zipfile != null) {
                // The zip is deleted on success and failure alike; only the extracted file
                // outlives this call.
                zipfile.delete();
            }
        }
    }

    /**
     * The Response class for the downloadmymodel API.
     */
    public static class Response extends org.melrafen.phdbclient.modeldb.Response {

        /**
         * The target path the model was saved to, returned by getModelFile.
         */
        public final File mModelFile;

        public Response(int statusCode, String message, File modelFile) {
            super(statusCode, message);
            mModelFile = modelFile;
        }

        public File getModelFile() {
            return mModelFile;
        }

    }

}

/*
 * Uploads a model file with its figure and creator details as a multipart/form-data POST to
 * MODEL_UPLOAD. The Dto collects the data and flattens it into a name-to-value map in
 * getFormData(). doInBackground opens the connection through buildConnection, writes each map
 * entry as one part through write and writeFile, closes the body with the final boundary and
 * parses the JSON reply. The boundary is chosen once per instance and shared by the Content-Type
 * header and every part.
 */
package org.melrafen.phdbclient.modeldb;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;

import net.arnx.jsonic.JSON;

import org.melrafen.phdbclient.modeldb.annotation.ModelDbApi;
import org.melrafen.phdbclient.preferences.SystemProperty;

@ModelDbApi(useToken = true)
public class PostMyModelApi extends Api implements ModelDbConstants {

    /**
     * Carries either a new registration (the two-argument constructor, with empty id and version)
     * or an update of an existing model id and version. The figure and creator lists are returned
     * live, so edits made through the getters change what getFormData sends.
     */
    public static class Dto {
        /**
         * Each non-empty entry becomes one indexed group of figure fields in the form; entries
         * whose isEmpty() is true are skipped.
         */
        public static interface IFigureInformation {
            boolean isEmpty();

            File getFigure();

            String getVariable();

            String getTimeStep();

            String getTimeUnit();

            String getTimeLength();

            String getTimeLengthUnit();

            String getSimulationMethod();

            String getSimulatorName();

        }

        /**
         * Each non-empty entry becomes one indexed group of name, affiliation and email fields.
         */
        public static interface ICreatorInformation {
            boolean isEmpty();

            String getEmail();

            String getCreatorName();

            String getOrganization();

        }

        /**
         * toString() yields "PUBLIC" or "PRIVATE", which is sent as modeltype.
         */
        public static enum AccessControl {
            PUBLIC, PRIVATE;

            @Override
            public String toString() {
                return name().toUpperCase();
            }
        }

        private final AccessControl mAccessControl;
        private final boolean mIsRegistration;
        private File mModelFile;

        private String mModelId;
        private String mVersion;

        private List<IFigureInformation> mFigureInformations;
        private List<ICreatorInformation> mCreatorInformations;

        public Dto(File modelFile, String modelId, String version, AccessControl ac) {
            mModelFile = modelFile;
            mModelId = modelId;
            mVersion = version;
            mAccessControl = ac;
            mIsRegistration = false;

            initialize();
        }

        public Dto(File modelFile, AccessControl ac) {
            mModelFile = modelFile;
            mModelId = "";
            mVersion = "";
            mAccessControl = ac;
            mIsRegistration = true;

            initialize();
        }

        private void initialize() {
            mCreatorInformations = new ArrayList<ICreatorInformation>();
            mFigureInformations = new ArrayList<IFigureInformation>();
        }

        public File getModelFile() {
            return mModelFile;
        }

        public AccessControl getAccessControl() {
            return mAccessControl;
        }

        public boolean isRegistration() {
            return mIsRegistration;
        }

        public void setModelId(String modelId) {
            mModelId = modelId;
        }

        public String getModelId() {
            return mModelId;
        }

        public void setVersion(String version) {
            mVersion = version;
        }

        public String getVersion() {
            return mVersion;
        }

        public int getFigureInformationCount() {
            return mFigureInformations.size();
        }

        public List<IFigureInformation> getFigureInformations() {
            return mFigureInformations;
        }

        /**
         * Returns null instead of throwing when index is out of range.
         */
        public IFigureInformation getFigureInformation(int index) {
            try {
                return mFigureInformations.get(index);
            } catch (IndexOutOfBoundsException ex) {
            }

            return null;
        }

        /**
         * datas must not be null, because the count and form methods iterate it directly.
         */
        public void setFigureInformations(List<IFigureInformation> datas) {
            mFigureInformations = datas;
        }

        public void addFigureInformation(IFigureInformation data) {
            mFigureInformations.add(data);
        }

        public void removeFigureInformation(IFigureInformation data) {
            mFigureInformations.remove(data);
        }

        /**
         * An out-of-range index is ignored and leaves the list unchanged.
         */
        public void removeFigureInformation(int index) {
            try {
                mFigureInformations.remove(index);
            } catch (IndexOutOfBoundsException ex) {
            }
        }

        public int getCreatorInformationCount() {
            return mCreatorInformations.size();
        }

        public List<ICreatorInformation> getCreatorInformations() {
            return mCreatorInformations;
        }

        public ICreatorInformation getCreatorInformation(int index) {
            try {
                return mCreatorInformations.get(index);
            } catch (IndexOutOfBoundsException ex) {
            }

            return null;
        }

        public void setCreatorInformations(List<ICreatorInformation> datas) {
            mCreatorInformations = datas;
        }

        public void addCreatorInformation(ICreatorInformation data) {
            mCreatorInformations.add(data);
        }

        public void removeCreatorInformation(ICreatorInformation data) {
            mCreatorInformations.remove(data);
        }

        public void removeCreatorInformation(int index) {
            try {
                mCreatorInformations.remove(index);
            } catch (IndexOutOfBoundsException ex) {
            }
        }

        /**
         * Builds a new flat form on each call and reads the token from ModelDb at that moment.
         * updateUpload is "NO" for a registration and "YES" for an update. Values can be null, for
         * example with no token, no figure or a null getter result; write rejects those entries,
         * so those parts are left out.
         */
        public Map<String, Object> getFormData() {
            HashMap<String, Object> form = new HashMap<String, Object>();

            form.put("uuid", ModelDb.getInstance().getToken());
            form.put("modeltype", getAccessControl().toString());
            form.put("xmlload", mModelFile);
            form.put("updateUpload", mIsRegistration ? "NO" : "YES");
            form.put("mid", mModelId);
            form.put("version", mVersion);

            // Indices count only non-empty entries, so [A, empty, B] yields fields numbered 0 and
            // 1 with no gap.
            int graphInfoCount = 0;
            for (IFigureInformation data : getFigureInformations()) {
                if (data.isEmpty()) {
                    continue;
                }

                String NO = String.valueOf(graphInfoCount++);
                File figure = data.getFigure();
                // haddvalue is "true" only when a figure is set and exists on disk. The File
                // object itself is put in the map, so it is sent as a file part.
                String figureExists = String.valueOf(figure != null && figure.exists());
                form.put("haddvalueupdateUpload" + NO, figureExists);
                form.put("xmlloadimageupdateUpload" + NO, figure);
                form.put("variableupdateUpload" + NO, data.getVariable());
                form.put("timestepupdateUpload" + NO, data.getTimeStep());
                form.put("timeselectupdateUpload" + NO, data.getTimeUnit());
                form.put("lengthupdateUpload" + NO, data.getTimeLength());
                form.put("lengthselectupdateUpload" + NO, data.getTimeLengthUnit());
                form.put("methodhtupdateUpload" + NO, data.getSimulationMethod());
                form.put("simulatorupdateUpload" + NO, data.getSimulatorName());
            }

            // Sends the highest figure index rather than the count: two figures give 1, and none
            // gives -1.
            form.put("updateUploadNum", (graphInfoCount - 1));

            int creatorInfoCount = 0;
            for (ICreatorInformation data : getCreatorInformations()) {
                if (data.isEmpty()) {
                    continue;
                }

                String NO = String.valueOf(creatorInfoCount++);
                form.put("nameCreator" + NO, data.getCreatorName());
                form.put("affiliation" + NO, data.getOrganization());
                form.put("textareadescr" + NO, data.getEmail());
            }

            // Unlike updateUploadNum, this is the count itself: two creators give 2.
            form.put("creatorNum", creatorInfoCount);

            return form;
        }

    }

    /**
     * A non-static inner class that doInBackground creates on a successful upload, carrying the
     * mid and version returned by the server.
     */
    public class Response extends org.melrafen.phdbclient.modeldb.Response {
        private final String mId;
        private final String mVersion;
        private final boolean mIsRegistration;

        public Response(int statusCode, String message,
                        boolean isRegistration,
                        String id, String version) {
            super(statusCode, message);

            mIsRegistration = isRegistration;
            mId = id;
            mVersion = version;
        }

        public String getId() {
            return mId;
        }

        public String getVersion() {
            return mVersion;
        }


        public boolean isRegistration() {
            return mIsRegistration;
        }
    }

    /**
     * Maps file names to the Content-Type of file parts, using the mime.types resource next to
     * this class.
     */
    private static final FileTypeMap FILETYPE_MAP;
    /**
     * The 64 symbols from which the boundary is drawn.
     */
    private static final char[] MULTIPART_CHARS;

    static {
        MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        InputStream mimeTypesStream = PostMyModelApi.class.getResourceAsStream("mime.types");
        FILETYPE_MAP = new MimetypesFileTypeMap(mimeTypesStream);
    }

    private final String mBoundary;
    private final Dto mDto;

    /**
     * doInBackground sends a fresh getFormData() result rather than the map assigned here, so Dto
     * changes made before execution are still sent.
     */
    public PostMyModelApi(Dto dto) {
        super(MODEL_UPLOAD, "POST");

        mDto = dto;
        mBoundary = generateBoundary();
        mParameterMap = mDto.getFormData();
    }

    public File getModelFile() {
        return mDto.getModelFile();
    }

    public boolean isRegistration() {
        return mDto.isRegistration();
    }

    public Dto.AccessControl getAccessControl() {
        return mDto.getAccessControl();
    }

    public String getModelId() {
        return mDto.getModelId();
    }

    public String getVersion() {
        return mDto.getVersion();
    }

    public List<Dto.IFigureInformation> getFigureInformation() {
        return mDto.getFigureInformations();
    }

    public List<Dto.ICreatorInformation> getCreatorInformations() {
        return mDto.getCreatorInformations();
    }

    @Override
    protected org.melrafen.phdbclient.modeldb.Response buildResponse(int code, String message, String payload) throws Exception {
        //--- not support
        return null;
    }

    /**
     * Calls get() only so that an exception thrown in doInBackground gets printed. The result
     * still reaches callers through get() on the returned worker or through their state listeners.
     */
    @Override
    protected void done() {
        try {
            get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns this class's Response only for a 2xx status whose JSON message is "success" in any
     * letter case. Otherwise it returns a base Response with the HTTP status code and reason
     * phrase.
     */
    @Override
    protected org.melrafen.phdbclient.modeldb.Response doInBackground() throws Exception {

        HttpURLConnection conn = null;
        DataOutputStream out = null;

        try {

            String method = mMethod.toUpperCase();
            conn = buildConnection(method);

            out = new DataOutputStream(conn.getOutputStream());
            String separator = SystemProperty.httpSeparator();

            Map<String, Object> formData = mDto.getFormData();
            int errCount = 0;
            // A part that write rejects, such as a null value or a missing file, is logged and
            // skipped. HashMap iteration decides the order of the parts.
            for (Map.Entry<String, Object> entry : formData.entrySet()) {
                try {
                    write(out, entry.getKey(), entry.getValue());
                } catch (IOException ex) {
                    System.err.println(ex.getMessage());
                    errCount++;
                }
            }

            // The closing boundary is written only if at least one part went out. If every entry
            // failed, for example because all values were null, the body stays empty.
            if (errCount != formData.size()) {
                StringBuilder sb = new StringBuilder();
                sb.append(separator)
                        .append("--").append(mBoundary).append("--")
                        .append(separator);

                out.write(sb.toString().getBytes());
                out.flush();
            }

            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();

            // HttpURLConnection throws an IOException here for 4xx and 5xx statuses, so those
            // replies surface as an exception rather than a Response.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            // Only the first line of the body is read, so the JSON reply must fit on one line.
            if ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            if (200 <= code && code < 300) {
                Map res = JSON.decode(sb.toString());
//
//                res content
//                    {
//                        "version":"1",
//                        "mid":"2",
//                        "message":"success"
//                    }
//                or
//                    {"message":"error"}
//

                String message = (String) res.get("message");

                if ("success".equals(message.toLowerCase())) {
                    // toString() accepts version and mid whether the JSON holds them as strings or
                    // as numbers.
                    String version = res.get("version").toString();
                    String mid = res.get("mid").toString();
                    boolean isRegistration = mDto.isRegistration();

                    return new Response(code, msg, isRegistration, mid, version);
                }
            }

            return new org.melrafen.phdbclient.modeldb.Response(code, msg);

        } finally {
            // Runs even when a step above throws.
            if (out != null) out.close();
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Writes one part: a separator, then -- and the boundary, the Content-Disposition header, a
     * blank line and the value. Null values and missing files throw IOException before any bytes
     * are written, so a rejected part leaves no partial header in the body.
     */
    private void write(OutputStream out, String name, Object value) throws IOException {

        StringBuilder sb = new StringBuilder();
        String separator = SystemProperty.httpSeparator();

        if (value == null)
            throw new IOException(String.format("[%s] value is null", name));
        else if (value instanceof File) {
            File f = (File) value;
            // The type is chosen from the file name according to the mime.types entries.
            String contentType = FILETYPE_MAP.getContentType(f);

            if (!f.exists()) {
                throw new IOException(String.format("%s does not exists.", f.getPath()));
            }

            sb.append(separator)
                    .append("--").append(mBoundary).append(separator)
                    .append(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", name, f.getName()))
                    .append(separator);

            sb.append(String.format("Content-Type:%s", contentType))
                    .append(separator)
                    .append(separator);

            out.write(sb.toString().getBytes());

            writeFile(out, f);

        } else {
            sb.append(separator)
                    .append("--")
                    .append(mBoundary)
                    .append(separator)
                    .append(String.format("Content-Disposition: form-data; name=\"%s\"", name))
                    .append(separator)
                    .append(separator)
                    .append(value);

            out.write(sb.toString().getBytes());

        }

    }

    /**
     * Copies the file in 1024-byte chunks until read returns -1. The channel wrapping out is not
     * closed, because that would close out, which still needs the closing boundary.
     */
    private void writeFile(OutputStream out, File f) throws IOException {
        FileChannel reader = null;
        try {
            reader = new FileInputStream(f).getChannel();
            WritableByteChannel writer = Channels.newChannel(out);

            ByteBuffer buffer = ByteBuffer.allocateDirect(1024);

            buffer.clear();
            while (reader.read(buffer) >= 0) {
                buffer.flip();
                writer.write(buffer);
                buffer.clear();
            }
        } finally {
            if (reader != null) reader.close();
        }
    }

    /**
     * Also records the token under "pw" in the header map, but sets the request header only when a
     * token exists. Timeouts are 5 seconds to connect and 30 seconds to read. Content-Type carries
     * this instance's boundary, which the body parts must match.
     */
    @Override
    protected HttpURLConnection buildConnection(String method) throws MalformedURLException, IOException {
        ModelDb modelDb = ModelDb.getInstance();
        mHeaderMap.put("pw", modelDb.getToken());

        URL url = new URL(mUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(30 * 1000);

        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("User-Agent", SystemProperty.userAgent());
        if (modelDb.getToken() != null) {
            conn.setRequestProperty("pw", modelDb.getToken());
        }

        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);

        return conn;

    }

    /**
     * Draws nextInt(11) + 40 characters, so between 40 and 50, from MULTIPART_CHARS. For example,
     * a roll of 3 gives a 43-character boundary.
     */
    private String generateBoundary() {
        StringBuilder sb = new StringBuilder();

        Random rand = new Random();
        int count = rand.nextInt(11) + 40;

        for (int i = 0; i < count; i++)
            sb.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);

        return sb.toString();
    }

}

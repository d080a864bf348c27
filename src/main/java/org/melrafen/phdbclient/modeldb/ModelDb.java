/*
 * Keeps the client's single login session and starts each server request as an asynchronous Api
 * worker. Each request method builds its worker, attaches the listeners registered under that
 * request's name, calls execute() and returns the worker so callers can wait on it. login also
 * attaches its own listener. Once the worker finishes without error, that listener stores the
 * credentials and the uuid token, which later requests such as PostMyModelApi read through
 * getToken().
 */
package org.melrafen.phdbclient.modeldb;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import org.melrafen.phdbclient.commnad.WebBrowser;
import org.melrafen.phdbclient.preferences.PropertyOperator;
import org.melrafen.phdbclient.utility.Utility;

public class ModelDb implements ModelDbConstants {
    public static enum StateValue {
        ERROR,

    }

    //--- Singleton

    private static final ModelDb mInstance = new ModelDb();

    public static ModelDb getInstance() {
        return mInstance;
    }

    /**
     * Holds listeners keyed by request name. They are copied onto each new worker; this class
     * never fires events to them itself.
     */
    private final PropertyChangeSupport mPropertyChangeSupport;
    private boolean mIsLogined;
    private String mToken;

    private String mUsername;
    private String mPassword;

    private ModelDb() {
        mIsLogined = false;
        mToken = null;
        mUsername = null;
        mPassword = null;
        mPropertyChangeSupport = new PropertyChangeSupport(this);
    }

    /**
     * Opens a TCP connection to HOST_NAME on port 80 and closes it at once. Any IOException, such
     * as an unknown host or a refused connection, yields false.
     */
    public boolean isServerAlived() {

        try {
            Socket socket = new Socket(HOST_NAME, 80);
            socket.close();
        } catch (IOException ex) {
            return false;
        }


        return true;
    }

    public boolean isLogined() {
        return mIsLogined;
    }

    protected void setLogined(boolean loggedIn) {
        mIsLogined = loggedIn;
    }

    public String getToken() {
        return mToken;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Returns immediately, and the outcome arrives later through the worker's state change. Until
     * then, isLogined() and getToken() keep their previous values.
     */
    public Api login(final String username, final String password) {
        final LoginApi api = new LoginApi(username, password);
        api.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                Object newValue = evt.getNewValue();

                // Acts only on the final state change, after which get() returns without waiting.
                if ("state".equals(propertyName) && SwingWorker.StateValue.DONE.equals(newValue)) {
                    LoginApi api = (LoginApi) evt.getSource();
                    try {
                        Response res = api.get();
                        String msg = res.getMessage();

                        // A non-2xx status or the message "error" becomes an exception, so the
                        // session fields below stay untouched. The same catch also handles a
                        // failed request that surfaces from get().
                        if (res.hasError()) {
                            throw new Exception("Application Error : " + msg);
                        }

                        LoginApi.Response response = (LoginApi.Response) res;
                        mUsername = username;
                        mPassword = password;
                        mToken = response.getUuid();
                        setLogined(true);

                        // Credentials are persisted through Utility.encrypt so that autologin can
                        // replay them on a later run.
                        PropertyOperator.write("phdbclient.username", Utility.encrypt(username));
                        PropertyOperator.write("phdbclient.password", Utility.encrypt(password));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Listeners are attached to each worker only when it is created, so a listener registered
        // later misses requests that are already running.
        PropertyChangeListener[] propertyChangeListeners = mPropertyChangeSupport.getPropertyChangeListeners(REQUEST_USER_AUTH);
        for (PropertyChangeListener l : propertyChangeListeners)
            api.addPropertyChangeListener(l);

        api.execute();

        return api;
    }

    /**
     * Decrypts the values that login stored and replays them. An IOException from reading them
     * reaches the caller before any request starts.
     */
    public Api autologin() throws IOException {

        String username = Utility.decrypt(PropertyOperator.read("phdbclient.username"));
        String password = Utility.decrypt(PropertyOperator.read("phdbclient.password"));

        return login(username, password);
    }

    /**
     * Clears the session locally at once and blanks the stored credentials, ignoring write
     * failures. It then runs a LogoutApi, which makes no request, only so that REQUEST_USER_AUTH
     * listeners see a completed worker.
     */
    public Api logout() {

        mToken = null;
        mUsername = null;
        mPassword = null;
        setLogined(false);

        try {
            PropertyOperator.write("phdbclient.username", "");
            PropertyOperator.write("phdbclient.password", "");
        } catch (IOException ex) {
        }

        LogoutApi api = new LogoutApi();

        PropertyChangeListener[] propertyChangeListeners = mPropertyChangeSupport.getPropertyChangeListeners(REQUEST_USER_AUTH);
        for (PropertyChangeListener l : propertyChangeListeners) {
            api.addPropertyChangeListener(l);
        }

        api.execute();

        return api;
    }

    public Future postMyModel(PostMyModelApi.Dto dto) {
        PostMyModelApi api = new PostMyModelApi(dto);

        PropertyChangeListener[] propertyChangeListeners = mPropertyChangeSupport.getPropertyChangeListeners(POST_MY_MODEL);
        for (PropertyChangeListener l : propertyChangeListeners)
            api.addPropertyChangeListener(l);

        api.execute();

        return api;
    }

    public Future requestModelList(GetModelListApi.Dto dto) {
        GetModelListApi api = new GetModelListApi(dto);

        PropertyChangeListener[] propertyChangeListeners = mPropertyChangeSupport.getPropertyChangeListeners(REQUEST_MODEL_LIST);
        for (PropertyChangeListener l : propertyChangeListeners)
            api.addPropertyChangeListener(l);

        api.execute();

        return api;
    }

    /**
     * Uses a GetMyModelListApi, and its listeners come from REQUEST_MY_MODEL_LIST rather than
     * REQUEST_MODEL_LIST.
     */
    public Future requestMyModelList() {
        GetModelListApi api = new GetMyModelListApi();

        PropertyChangeListener[] propertyChangeListeners = mPropertyChangeSupport.getPropertyChangeListeners(REQUEST_MY_MODEL_LIST);
        for (PropertyChangeListener l : propertyChangeListeners)
            api.addPropertyChangeListener(l);

        api.execute();

        return api;
    }

    public Future requestModelFile(File saveTo, String dbId, String version) {
        GetModelFileApi api = new GetModelFileApi(saveTo, dbId, version);

        PropertyChangeListener[] propertyChangeListeners = mPropertyChangeSupport.getPropertyChangeListeners(REQUEST_MODEL_FILE);
        for (PropertyChangeListener l : propertyChangeListeners)
            api.addPropertyChangeListener(l);

        api.execute();

        return api;
    }

    /**
     * Opens the model detail page in a WebBrowser, for example MODEL_DETAIL + "?mid=12&version=3",
     * with the parameter order following HashMap iteration. The browser/temp/ folder under the
     * working directory is passed as the second argument.
     */
    public void showModelInformation(String dbid, String version) {

        String programHome = System.getProperty("user.dir");
        String filename = programHome + "/browser/temp/";

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mid", dbid);
        params.put("version", version);
        String query = buildParameter(params);
        String detailApi = MODEL_DETAIL + "?" + query;
        WebBrowser browser = new WebBrowser();

        browser.open(detailApi, filename);
    }

    /**
     * requestName must match the constant that the request method looks up, for example
     * REQUEST_MODEL_LIST for requestModelList; any other name is stored but never attached.
     */
    public void addRequestPropertyChangeListener(String requestName, PropertyChangeListener l) {
        mPropertyChangeSupport.addPropertyChangeListener(requestName, l);
    }

    public void removeRequestPropertyChangeListener(String requestName, PropertyChangeListener l) {
        mPropertyChangeSupport.removePropertyChangeListener(requestName, l);
    }

    /**
     * Joins non-null pairs as key=value with a leading & on each pair, then drops the first
     * character. Values are appended as toString() without encoding. {mid=12, version=3} gives
     * "mid=12&version=3" in map order, and an empty or all-null map gives "".
     */
    static String buildParameter(Map<String, Object> queries) {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> entry : queries.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key != null && value != null) {
                sb.append("&").append(key).append("=").append(value.toString());
            }
        }

        String retval = sb.toString();
        if (sb.length() <= 0) return "";

        return retval.substring(1, retval.length());
    }


}

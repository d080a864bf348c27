/*
 * Holds the server endpoints, each built by appending a path to SERVER_URL, and the request names
 * that ModelDb uses as keys when it stores and attaches listeners. The values are fixed when the
 * interface is initialized, so the system properties must be set before then.
 */
package org.melrafen.phdbclient.modeldb;

public interface ModelDbConstants {
    /**
     * Used both for the endpoint URLs and for the port 80 probe in isServerAlived(). The system
     * properties modeldb.host and modeldb.url set another server.
     */
    public static final String HOST_NAME = System.getProperty("modeldb.host", "models.example");
    /**
     * Setting only modeldb.url moves every endpoint, while isServerAlived() still probes
     * HOST_NAME.
     */
    public static final String SERVER_URL = System.getProperty("modeldb.url", "https://" + HOST_NAME);
    public static final String LOGIN = SERVER_URL + "/user/loginfromclient/";
    public static final String MODEL_LIST = SERVER_URL + "/modeldb/getmodelinformation/";
    public static final String MODEL_DOWNLOAD = SERVER_URL + "/modeldb/downloadmymodel/";
    public static final String MODEL_DETAIL = SERVER_URL + "/modeldb/model/";
    public static final String MODEL_UPLOAD = SERVER_URL + "/modeldb/uploadmodel/";

    public static final String REQUEST_USER_AUTH = "phdbclient.request.user_auth";
    public static final String REQUEST_MY_MODEL_LIST = "phdbclient.request.my_model_list";
    public static final String REQUEST_MODEL_LIST = "phdbclient.request.model_list";
    public static final String REQUEST_MODEL_FILE = "phdbclient.request.model_file";
    public static final String POST_MY_MODEL = "phdbclient.post.model_file";

}

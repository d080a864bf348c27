/*
 * Builds the login request for ModelDb: a GET to the LOGIN endpoint, with the username and
 * password stored in the inherited header map under "u" and "p". It turns the server's JSON reply
 * into a Response that carries the session uuid, which ModelDb keeps as its token. The setters
 * overwrite the same header entries that the constructor fills.
 */
package org.melrafen.phdbclient.modeldb;

import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class LoginApi extends Api implements ModelDbConstants {

    /**
     * Adds the session uuid to the base status code and message; ModelDb casts a successful login
     * result to this type to read it.
     */
    public static class Response extends org.melrafen.phdbclient.modeldb.Response {
        private static final String KEY_UUID = "uuid";
        private final String mUuid;

        public Response(int errorCode, String message, String uuid) {
            super(errorCode, message);

            mUuid = uuid;
        }

        public String getUuid() {
            return mUuid;
        }
    }

    public static final String KEY_USERNAME = "u";
    public static final String KEY_PASSWORD = "p";

    LoginApi(String username, String password) {
        super(LOGIN, "GET");
        mHeaderMap.put(KEY_USERNAME, username);
        mHeaderMap.put(KEY_PASSWORD, password);
    }

    public void setUsername(String username) {
        mHeaderMap.put(KEY_USERNAME, username);
    }

    public String getUsername() {
        return (String) mHeaderMap.get(KEY_USERNAME);
    }

    public void setPassword(String password) {
        mHeaderMap.put(KEY_PASSWORD, password);
    }

    public String getPassword() {
        return (String) mHeaderMap.get(KEY_PASSWORD);
    }

    @Override
    protected Response buildResponse(int code, String resMsg, String payload) throws Exception {
        // The payload must decode to a JSON array of objects, and only the first object is read.
        // For example, [{"message":"ok","uuid":"x1"}] gives message "ok" and uuid "x1". A null or
        // empty array falls through to the exception below.
        List<Map> resData = JSON.decode(payload);
        if (resData != null && !resData.isEmpty()) {
            Map row = resData.get(0);

            String message = (String) row.get(Response.KEY_MESSAGE);
            String uuid = (String) row.get(Response.KEY_UUID);

            return new Response(code, message, uuid);
        }


        throw new Exception("response is Null");
    }

}

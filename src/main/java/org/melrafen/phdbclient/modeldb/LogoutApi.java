/*
 * Completes without any network call: doInBackground returns status 200 with an empty message, so
 * ModelDb's logout still hands listeners a finished worker.
 */
package org.melrafen.phdbclient.modeldb;

public class LogoutApi extends Api implements ModelDbConstants {

    public LogoutApi() {
        super(null,null);
    }

    @Override
    protected Response doInBackground() throws Exception {
        return new Response(200,"");
    }

    @Override
    protected Response buildResponse(int code, String message, String payload) throws Exception {
        return null;
    }
}

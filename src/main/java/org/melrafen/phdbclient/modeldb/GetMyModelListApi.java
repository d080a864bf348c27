/*
 * Requests the caller's own models by reusing the list request with an empty form, then keeps only
 * the rows the server marks as owned. Its nested Response shadows the parent's, so results from
 * this request must be cast to GetMyModelListApi.Response.
 */
package org.melrafen.phdbclient.modeldb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.arnx.jsonic.JSON;

import org.melrafen.phdbclient.modeldb.annotation.ModelDbApi;

@ModelDbApi(useToken = true)
public class GetMyModelListApi extends GetModelListApi {

    GetMyModelListApi() {
        // The my-model flag makes getFormData return an empty map, so the null configuration is
        // never read.
        super(new Dto(true, null));
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
            firePropertyChange("state", null, ModelDb.StateValue.ERROR);
        } catch (ExecutionException ex) {
            firePropertyChange("state", null, ModelDb.StateValue.ERROR);
        }
    }

    @Override
    protected Response buildResponse(int code, String message, String payload) throws Exception {
        List<Map> data = JSON.decode(payload);

        List<Map> newData = new ArrayList<Map>();
        for (Map row : data) {
            try {
                // Only a Boolean true passes; a missing key, null, false or a string such as
                // "true" drops the row.
                if ((row.containsKey("owner")) && (Boolean.TRUE.equals(row.get("owner")))) {
                    newData.add(row);
                }
            } catch (Exception ex) {
                // null pointer ...
            }
        }
        return (new Response(code, message, newData));
    }

    public static class Response extends org.melrafen.phdbclient.modeldb.Response {

        private final List mModelList;

        public Response(int statusCode, String message, List modelList) {
            super(statusCode, message);
            mModelList = modelList;
        }

        public List<Map> getModelList() {
            return mModelList;
        }

    }

}

/*
 * Requests the model list from the server, either as a keyword search or, with the my-model flag,
 * with no search fields. A Dto wraps a search configuration and turns its keyword and checked
 * fields into a form map, which becomes this request's mHeaderMap at construction. The server's
 * JSON payload is decoded into a list of maps and wrapped in the nested Response. An interrupted
 * or failed background task is signalled as an ERROR state change.
 */
package org.melrafen.phdbclient.modeldb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.arnx.jsonic.JSON;

import org.melrafen.phdbclient.modeldb.annotation.ModelDbApi;

@ModelDbApi(useToken = true)
public class GetModelListApi extends Api implements ModelDbConstants {

    public static final String KEY_ID = "id";
    public static final String KEY_MODEL_NAME = "modelname";
    public static final String KEY_PHML_VERSION = "phml_version";
    public static final String KEY_FORMATS = "formats";
    public static final String KEY_OWNER = "owner";

    private final Dto mDto;

    GetModelListApi(Dto dto) {
        super(MODEL_LIST, "GET");
        mDto = dto;
        // The form is built once here, so later changes to the search configuration do not affect
        // this request.
        mHeaderMap = mDto.getFormData();
    }

    @Override
    public void done() {
        // An interruption or a failed task fires a "state" change carrying
        // ModelDb.StateValue.ERROR, which listeners can tell apart from SwingWorker's own states.
        try {
            get();
        } catch (InterruptedException ex) {
            firePropertyChange("state", null, ModelDb.StateValue.ERROR);
        } catch (ExecutionException ex) {
            firePropertyChange("state", null, ModelDb.StateValue.ERROR);
        }
    }

    @Override
    protected org.melrafen.phdbclient.modeldb.Response buildResponse(int code, String message, String payload) throws Exception {
        // The payload must be a JSON array of objects; each element becomes one Map in the list.
        List<Map> data = JSON.decode(payload);

        return (new Response(code, message, data));
    }

    public static class Dto {

        public interface ISearchConfiguration {

            public String getKeyword();

            public boolean isCheckedModelId();

            public boolean isCheckedModelCreator();

            public boolean isCheckedModelName();

            public boolean isCheckedModelDescription();

            public boolean isCheckedPaperAuthors();

            public boolean isCheckedPaperTitle();
        }

        private final ISearchConfiguration mConfiguration;
        private boolean mIsRequestForMyModel;

        public Dto(ISearchConfiguration conf) {
            this.mConfiguration = conf;
            this.mIsRequestForMyModel = false;
        }

        /**
         * Package-private and used with a null configuration for the my-model request. This works
         * only because getFormData never reads the configuration in that case.
         */
        Dto(boolean isReq4MyModel, ISearchConfiguration conf) {
            mConfiguration = conf;
            mIsRequestForMyModel = isReq4MyModel;
        }

        public boolean isRequestForMyModel() {
            return this.mIsRequestForMyModel;
        }

        public String getKeyword() {
            return this.mConfiguration.getKeyword();
        }

        public boolean isCheckedModelId() {
            return this.mConfiguration.isCheckedModelId();
        }

        public boolean isCheckedModelCreator() {
            return this.mConfiguration.isCheckedModelCreator();
        }

        public boolean isCheckedModelName() {
            return this.mConfiguration.isCheckedModelName();
        }

        public boolean isCheckedModelDescription() {
            return this.mConfiguration.isCheckedModelDescription();
        }

        public boolean isCheckedPaperAuthors() {
            return this.mConfiguration.isCheckedPaperAuthors();
        }

        public boolean isCheckedPaperTitle() {
            return this.mConfiguration.isCheckedPaperTitle();
        }

        /**
         * Returns an empty map for a my-model request. Otherwise "wd" holds the keyword and "key"
         * the comma-joined names of the checked fields. For example, ID and name checked give
         * "mid,mname" or "mname,mid", since HashMap iteration order is not fixed.
         */
        public Map<String, Object> getFormData() {
            Map<String, Object> form = new HashMap<String, Object>();
            if (isRequestForMyModel()) {
                // Empty (No data)
            } else {

                Map<String, Boolean> conditions = new HashMap<String, Boolean>();
                conditions.put("mid", isCheckedModelId());
                conditions.put("mname", isCheckedModelName());
                conditions.put("mcreator", isCheckedModelCreator());
                conditions.put("mdesc", isCheckedModelDescription());
                conditions.put("ptitle", isCheckedPaperTitle());
                conditions.put("pauthor", isCheckedPaperAuthors());

                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Boolean> entry : conditions.entrySet()) {
                    if (entry.getValue()) {
                        sb.append(entry.getKey()).append(",");
                    }
                }

                // The trailing comma is cut off; with no field checked, key stays an empty string.
                String key = "";
                int length = sb.length();
                if (length > 0) {
                    key = sb.substring(0, length - 1);
                }

                form.put("wd", getKeyword());
                form.put("key", key);
            }

            return form;
        }

    }

    public static class Response extends org.melrafen.phdbclient.modeldb.Response {

        /**
         * Holds the decoded rows as a raw list; getModelList returns it unchecked as List<Map>.
         */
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

/*
 * Base panel for installer pages that keeps a per-page string-to-object parameter map, seeded with
 * KEY_ERROR_CODE set to ERROR_NONE, and listens for property changes with a no-op default. Pages
 * override propertyChange to react to card switches and read each other's values through
 * getParameter.
 */
package org.melrafen.installer.form;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public abstract class InstallerWindow extends JPanel
        implements PropertyChangeListener{

    public static final String KEY_ERROR_CODE
            = "installerwindow.parameter.key.errorcode";
    public static final int ERROR_NONE = 0;
    public static final int ERROR_WHEN_DOWNLOADING_FILE = 1;

    private final HashMap<String,Object> params = new HashMap<String,Object>();

    public InstallerWindow() {
        params.put(KEY_ERROR_CODE, ERROR_NONE);
    }

    /**
     * Returns the live map, so a caller's edits change this page's parameters.
     */
    public Map<String,Object> getParameters(){
        return params;
    }

    public void setParameter(String key, Object val){
        params.put(key, val);
    }

    public Object getParameter(String key){
        return params.get(key);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }
}

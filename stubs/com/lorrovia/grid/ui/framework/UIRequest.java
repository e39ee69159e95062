// Stand-in for com.lorrovia.grid.ui.framework.UIRequest of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: the session and the values posted from a page.
package com.lorrovia.grid.ui.framework;

import com.lorrovia.grid.ui.meta.widget.WizardPage;
import com.lorrovia.grid.ui.meta.widget.iface.Param;

import java.util.LinkedHashMap;
import java.util.Map;

public class UIRequest {

    private final Map<String, String> session;
    private final Map<String, String> requestParameters = new LinkedHashMap<String, String>();
    private final Map<String, String> actionParameters = new LinkedHashMap<String, String>();

    /**
     * A request that posts nothing.
     */
    public UIRequest(Map<String, String> session) {
        this.session = session;
    }

    /**
     * Post a page: every parameter of the page with its current value, replaced by the posted values.
     *
     * @throws UIInputValidationException if a value fails the validation of its field
     */
    public UIRequest(Map<String, String> session, WizardPage page, Map<String, String> posted) {
        this(session);
        for (Param p : page.getParameters().values()) {
            requestParameters.put(p.getName(), p.getValue());
        }
        requestParameters.putAll(posted);
        for (Param p : page.getParameters().values()) {
            String message = p.validate(requestParameters.get(p.getName()));
            if (message != null) {
                throw new UIInputValidationException(p.getName(), "Invalid value", message);
            }
        }
        actionParameters.putAll(requestParameters);
    }

    public Map<String, String> getRequestParameters() {
        return requestParameters;
    }

    public Map<String, String> getActionParameters() {
        return actionParameters;
    }

    public String getActionParameter(String name) {
        return actionParameters.get(name);
    }

    public String getSessionVariable(String name) {
        return session.get(name);
    }
}

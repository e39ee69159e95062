package com.lorrovia.config.interview;

import com.lorrovia.grid.ui.framework.UIRequest;
import com.lorrovia.grid.ui.framework.UIResponse;

import java.util.List;

/**
 * This interface is used to provide a step on wizard pages with a reference to an external classifier that can
 * be used to control the visibility of its elements.
 */
public interface ShowStepProvider {

    /**
     * Test a string step for visibility.
     *
     * @param name an identifier used to control access to this step
     * @param request the request object
     * @param response the response object
     * @return <tt>true</tt> if this step can be shown or <tt>false</tt> if not
     */
    public boolean isShowable(List<String> name, UIRequest request, UIResponse response);
}

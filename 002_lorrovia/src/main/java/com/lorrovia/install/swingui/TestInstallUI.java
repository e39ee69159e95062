/*
 * Launches a demo installer window whose panels and fake install steps come from TestController.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.InstallUIBase;

public class TestInstallUI extends InstallUIBase
{
    public static final String REVISION_ID = "$Id: TestInstallUI.java,v 1.5 2006/06/20 15:00:29 usertwo Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    public static void main(String[] args)
    {
        new TestInstallUI();
    }

    public TestInstallUI()
    {
        // The UI passes itself as the controller's frame; the controller's constructor already
        // starts it before run(controller) is called.
        TestController controller = new TestController(this);
        run(controller);
    }
}

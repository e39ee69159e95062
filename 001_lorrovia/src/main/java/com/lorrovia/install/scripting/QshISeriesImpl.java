/*
 * Variant of the iSeries native interpreter that runs commands through qsh -c. Each constructor
 * runs the parent's constructor first and then replaces baseCommand with a fresh copy of the
 * shared list, so changes to one instance's command do not reach others.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class QshISeriesImpl extends NativeISeriesImpl implements Interpreter {

    private static List<String> SHELL = Arrays.asList("qsh", "-c");

    public QshISeriesImpl() {
        baseCommand = new ArrayList<String>(SHELL);
        syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
    }

    public QshISeriesImpl(String cmd) {
        super(cmd);
        baseCommand = new ArrayList<String>(SHELL);
        syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
    }
}

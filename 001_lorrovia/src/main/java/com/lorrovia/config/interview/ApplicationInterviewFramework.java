package com.lorrovia.config.interview;

import com.lorrovia.grid.ui.framework.UIRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ApplicationInterviewFramework extends LandmarkInterviewFramework {

    /**
     * Runs the configured script with -q from the session's working directory. Any result other
     * than success requires the interview, including a missing script.
     */
    protected boolean interviewRequired(UIRequest request) {

        List<String> args = new ArrayList<String>() {

            {
                add("-q");
            }
        };

        List<String> scriptOut = new ArrayList<String>();

        File script = new File(request.getSessionVariable("working.dir"),
                               request.getSessionVariable("config.script"));
        // executeScript reports success for exit code 0, which means no interview is needed, so invert it.
        return !executeScript(script, args, scriptOut);
    }
}

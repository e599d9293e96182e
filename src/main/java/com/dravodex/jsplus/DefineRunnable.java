/*
 * Wraps the function held under a map's "run" key in a Java Runnable. Call set before get, since
 * get returns null until then. Each run evaluates a freshly built script and logs, rather than
 * throws, on a null map or a failed evaluation.
 */
package com.dravodex.jsplus;

import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;

import java.util.Map;

public class DefineRunnable {

    private Runnable runnable = null;

    public void set(Map funMap) {

        runnable = new Runnable() {
            @Override
            public void run() {

                if (funMap == null) {

                    LoggerFactory.getLogger(DefineRunnable.class).error("Required param: {run: function(){ ... }}");

                } else {

                    String script = null;

                    try {

                        String varName = String.format("tmp_%s", CommonTools.generateId(32));

                        // The run value is spliced in through its string form, bound to a random
                        // tmp_ name inside an immediately called function, then called.
                        script = String.format("(function(){var %s = %s;%s();})();", varName, funMap.get("run"), varName);

                        DriverConsoleBase.evalScript(script);

                    } catch (Exception e) {

                        LoggerFactory.getLogger(DefineRunnable.class).error("ERROR: {}", script);
                        LoggerFactory.getLogger(DefineRunnable.class).error(e.getMessage(), e);

                    }

                }

            }
        };

    }

    public Runnable get() {
        return this.runnable;
    }

}

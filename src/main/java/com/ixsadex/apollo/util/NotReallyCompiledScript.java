package com.ixsadex.apollo.util;

import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * A script that just wraps and invoke the engine, can be used when the
 * script engine does not support compilation.
 *
 */
public class NotReallyCompiledScript extends CompiledScript {
    private final String script;

    /**
     * The source is kept as text and parsed again on every evaluation.
     */
    public NotReallyCompiledScript(String script) {
        this.script = script;
    }

    @Override
    public Object eval(ScriptContext ctxt) throws ScriptException {
        // Runs on the calling thread's own engine, so the same instance may run on different
        // engines across threads.
        return ScriptEngineFactory.get().eval(script, ctxt);
    }

    @Override
    public ScriptEngine getEngine() {
        return ScriptEngineFactory.get();
    }
}

package com.ixsadex.apollo.util;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * This class creates JavaScript script engines but does so per-thread.
 *
 */
public class ScriptEngineFactory {
    //I am using a ThreadLocal here so that we can cache the script engine per-thread
    private final static ThreadLocal<ScriptEngine> engineThreadLocal = new ThreadLocal<ScriptEngine>() {
        @Override
        protected ScriptEngine initialValue() {
            // Each thread builds its engine lazily on first use; engines are never shared between
            // threads.
            return getJavascriptEngine();
        }
    };

    /**
     * All possible JavaScript engine names, tried in order.
     */
    public final static String[] JS_ENGINES = {"nashorn", "rhino", "javascript"};
    /**
     * Cached once for the whole process from whichever thread asks first; the check is
     * unsynchronized, so two threads may both compute it, harmlessly giving the same result when
     * all threads resolve the same engine.
     */
    private volatile static Boolean compilable = null;

    /**
     * @return A JavaScript engine from the current classpath.
     */
    public static ScriptEngine getJavascriptEngine() {
        // The first name that resolves wins, so order sets the preference.
        final ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = null;
        for (String engineName : JS_ENGINES) {
            engine = manager.getEngineByName(engineName);
            if (engine != null) {
                break;
            }
        }
        // A missing engine is fatal here rather than returning null, so callers need no null
        // check.
        if (engine == null) {
            throw new IllegalStateException("Could not find engine on the classpath. This is a fatal error.");
        }
        return engine;
    }

    /**
     * @return A new engine bound to the provided file extension
     */
    public static ScriptEngine getNewByExtension(String extension) {
        // Unlike get(), these lookups build a fresh manager and engine on every call with no
        // caching.
        final ScriptEngineManager manager = new ScriptEngineManager();
        final ScriptEngine engine = manager.getEngineByExtension(extension);
        if (engine == null) {
            throw new IllegalStateException("Could not find engine on the classpath. This is a fatal error.");
        }
        return engine;
    }

    /**
     * @return A new engine bound to the provided mime type
     */
    public static ScriptEngine getNewByMimeType(String mimeType) {
        final ScriptEngineManager manager = new ScriptEngineManager();
        final ScriptEngine engine = manager.getEngineByMimeType(mimeType);
        if (engine == null) {
            throw new IllegalStateException("Could not find engine on the classpath. This is a fatal error.");
        }
        return engine;
    }

    /**
     * @return A new engine bound to the provided name
     */
    public static ScriptEngine getNew(String name) {
        final ScriptEngineManager manager = new ScriptEngineManager();
        final ScriptEngine engine = manager.getEngineByName(name);
        if (engine == null) {
            throw new IllegalStateException("Could not find engine on the classpath. This is a fatal error.");
        }
        return engine;
    }

    /**
     * Gets the current thread local javascript based {@link ScriptEngine}
     */
    public static ScriptEngine get() {
        // Returns the same engine for repeated calls on one thread.
        return engineThreadLocal.get();
    }

    /**
     * @return true if the currently loaded and returned script engine supports Compilable
     */
    public static boolean isCompilable() {
        if (compilable == null) {
            compilable = get() instanceof Compilable;
        }
        return compilable;
    }
}

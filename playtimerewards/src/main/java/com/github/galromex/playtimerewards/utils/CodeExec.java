package com.github.galromex.playtimerewards.utils;

/**
 * A piece of code handed between threads and tasks, with one parameter that the caller sets before
 * running it.
 */
public abstract class CodeExec {

    private Object param;
    private boolean sync = false;

    public CodeExec() {
    }

    public CodeExec(Object param) {
        this.param = param;
    }

    /**
     * The returned value becomes the parameter of any follow-up code; null is passed on too.
     */
    public abstract Object execCode();

    public Object getParam() {
        return param;
    }

    /**
     * Overwrites the parameter, so an instance shared by two runs sees only the last value.
     */
    public CodeExec setParam(Object param) {
        this.param = param;
        return this;
    }

    /**
     * True runs the code on the server's main thread when TaskManager processes it; the code made
     * here runs off it.
     */
    public boolean getSync() {
        return sync;
    }
}

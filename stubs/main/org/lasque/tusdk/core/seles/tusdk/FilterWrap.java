/*
 * Stand-in for the TuSdk video-effects SDK: a filter by its code, with the arguments set on it.
 * setFilterArg changes the pending arguments; submitFilterParameter makes them the filter's own.
 */
package org.lasque.tusdk.core.seles.tusdk;

import java.util.HashMap;
import java.util.Map;

public class FilterWrap {

    private final String code;
    private final FilterParameter parameter = new FilterParameter();
    private final Map<String, Float> submitted = new HashMap<>();

    public FilterWrap(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public FilterParameter getFilterParameter() {
        return parameter;
    }

    public void submitFilterParameter() {
        synchronized (submitted) {
            submitted.putAll(parameter.args);
        }
    }

    public static class FilterParameter {
        private final Map<String, Float> args = new HashMap<>();

        public void setFilterArg(String key, float value) {
            args.put(key, value);
        }
    }
}

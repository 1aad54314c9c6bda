/*
 * Stand-in for the TuSdk video-effects SDK: a filter by its code. Nothing is drawn (the licence
 * check refuses filters), so its arguments are not kept.
 */
package org.lasque.tusdk.core.seles.tusdk;

public class FilterWrap {

    private final String code;
    private final FilterParameter parameter = new FilterParameter();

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
    }

    public static class FilterParameter {
        public void setFilterArg(String key, float value) {
        }
    }
}

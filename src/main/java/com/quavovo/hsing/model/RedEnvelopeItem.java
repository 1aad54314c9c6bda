package com.quavovo.hsing.model;

/**
 * Reply of opening a red envelope, parsed with Gson: the status envelope and the coins got.
 */
public class RedEnvelopeItem {
    private ResponseStatusBean response_status;
    private ResponseDataBean response_data;

    public ResponseStatusBean getResponse_status() {
        return response_status;
    }

    public ResponseDataBean getResponse_data() {
        return response_data;
    }

    public static class ResponseStatusBean {
        private int code;
        private String error;

        public String getError() {
            return error;
        }
    }

    public static class ResponseDataBean {
        private int coin;

        public int getCoin() {
            return coin;
        }
    }
}

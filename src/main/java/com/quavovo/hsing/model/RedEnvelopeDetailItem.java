package com.quavovo.hsing.model;

import java.util.List;

/**
 * Reply of GM.GetGMOpenDetail, parsed with Gson: how many shares a red envelope had (num), how
 * many are left (remain), how long it took to empty (usetime, seconds), and who got what.
 */
public class RedEnvelopeDetailItem {
    private RedEnvelopeItem.ResponseStatusBean response_status;
    private ResponseDataBean response_data;

    public RedEnvelopeItem.ResponseStatusBean getResponse_status() {
        return response_status;
    }

    public ResponseDataBean getResponse_data() {
        return response_data;
    }

    public static class ResponseDataBean {
        private int num;
        private int remain;
        private int usetime;
        private List<ListBean> list;

        public int getNum() {
            return num;
        }

        public int getRemain() {
            return remain;
        }

        public int getUsetime() {
            return usetime;
        }

        public List<ListBean> getList() {
            return list;
        }

        /**
         * One share taken: when (ts, seconds), how many coins, and by whom.
         */
        public static class ListBean {
            private long ts;
            private int coin;
            private UinfoBean uinfo;

            public long getTs() {
                return ts;
            }

            public int getCoin() {
                return coin;
            }

            public UinfoBean getUinfo() {
                return uinfo;
            }

            public static class UinfoBean {
                private int uid;
                private String nick;
                private String headImg;
                private int isVip;
                private int vipLevel;
                private String identity;

                public String getNick() {
                    return nick;
                }

                public String getHeadImg() {
                    return headImg;
                }

                public int getIsVip() {
                    return isVip;
                }

                public int getVipLevel() {
                    return vipLevel;
                }

                public String getIdentity() {
                    return identity;
                }
            }
        }
    }
}

package app.codec;

/**
 * The first SPS and PPS of an MP4 video track's avcC box, without start codes.
 */
public class AvcConfigRecord {
    private final byte[] sps;
    private final byte[] pps;

    public AvcConfigRecord(byte[] sps, byte[] pps) {
        this.sps = sps;
        this.pps = pps;
    }

    public byte[] getSps() {
        return sps;
    }

    public byte[] getPps() {
        return pps;
    }
}

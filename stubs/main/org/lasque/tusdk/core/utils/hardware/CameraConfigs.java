/*
 * Stand-in for the TuSdk video-effects SDK: camera settings.
 */
package org.lasque.tusdk.core.utils.hardware;

public class CameraConfigs {

    public enum CameraFacing {
        Front,
        Back
    }
}

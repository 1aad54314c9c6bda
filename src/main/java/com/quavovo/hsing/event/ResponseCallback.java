/*
 * Declares a single-method callback that receives a PairKey response.
 */
package com.quavovo.hsing.event;

import com.quavovo.hsing.utils.PairKey;

public interface ResponseCallback {
    void onResponse(PairKey response);
}

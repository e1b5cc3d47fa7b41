package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric: starting it with kits does nothing.
 */
public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}

// Stands in for Fabric (io.fabric.sdk.android), which Maven does not serve here; it starts no kit
// and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}

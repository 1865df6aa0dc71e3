// Stand-in for ViaVersion's API (a separate plugin, not served here), written from how the core looks it up.
package com.viaversion.viaversion.api;

public final class Via {
    private static final ViaAPI API = new ViaAPI();

    private Via() {
    }

    public static ViaAPI getAPI() {
        return API;
    }
}

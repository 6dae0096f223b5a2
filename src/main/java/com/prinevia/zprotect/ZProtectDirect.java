package com.prinevia.zprotect;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.prinevia.zdetection.service.ZVpnApi;

/**
 * <p>Provides API to write and read vpn packets to advanced integrations providing more direct control over ZPROTECT.</p>
 */
public class ZProtectDirect {
    /**
     * The caller owns the VpnService and the descriptor passed to start.
     */
    private final ZVpnApi vpnApi;

    public ZProtectDirect(VpnService service) {
        this.vpnApi = new ZVpnApi(service);
    }

    /**
     * Engages ZProtect within the context of the VpnService passed to the constructor and reads/writes packets in the
     * context of the ParcelFileDescriptor passed to this method.
     */
    public void start(ParcelFileDescriptor socket) {
        // Hands the descriptor to ZVpnApi.onCreate. The matching teardown is stop.
        vpnApi.onCreate(socket);
    }

    /**
     * Disengages ZProtect
     */
    public void stop() {
        vpnApi.onDestroy();
    }
}

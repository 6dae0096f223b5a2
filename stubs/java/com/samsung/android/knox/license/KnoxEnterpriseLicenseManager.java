// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves). No Knox licence can be
// validated here, so every activation and deactivation is refused: the answer comes back, as on a
// device, in the KNOX_LICENSE_STATUS broadcast, with an invalid-licence error code.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    private static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private static final String EXTRA_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    private static final String EXTRA_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    private static final String EXTRA_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    private static final int RESULT_ACTIVATION = 800;
    private static final int RESULT_DEACTIVATION = 802;
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new KnoxEnterpriseLicenseManager(app != null ? app : context);
    }

    public void activateLicense(String licenseKey) {
        refuse(RESULT_ACTIVATION);
    }

    public void deActivateLicense(String licenseKey) {
        refuse(RESULT_DEACTIVATION);
    }

    private void refuse(int resultType) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ERROR_CODE, ERROR_INVALID_LICENSE);
        intent.putExtra(EXTRA_STATUS, "fail");
        intent.putExtra(EXTRA_RESULT_TYPE, resultType);
        context.sendBroadcast(intent);
    }
}

package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prinevia.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Retrieve the phone number.
 */

public class PhoneNumberHandler implements EventHandler {

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {
        //
        // Retrieve the phone number.
        //
        String phoneNumber = getPhoneNumber(context);
        ZLog.i("Running command: Get Phone Number", "phone", phoneNumber);

        ZipsInternal.zCommandGetPhoneNumber zPhoneNumber = ZipsInternal.zCommandGetPhoneNumber.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setPhonenumber(phoneNumber)
                .build();

        ZipsInternal.zIPSCommand commandBuilder = ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetPhoneNumber(zPhoneNumber)
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_PHONE_NUMBER, commandBuilder);
    }

    /**
     * Returns "N/A" instead of null or "" when there is no telephony service, permission is denied
     * or the SIM reports no number. Protected so it can be overridden.
     */
    protected String getPhoneNumber(Context context) {
        String phoneNumber = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                phoneNumber = tm.getLine1Number();
            }
        } catch (SecurityException ex) {
            ZLog.w("GetPhoneNumber Exception: " + ex);
        }
        // isEmpty covers both a null from getLine1Number and an empty string.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "N/A";
        }
        return phoneNumber;
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_PHONE_NUMBER;
    }
}

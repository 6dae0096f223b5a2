/*
 * Wraps the Samsung Knox Mobile Threat Defense API behind a lazily created singleton built on the
 * application context. Creation registers a receiver for the package-rules-removed broadcast and,
 * when the Knox API level is 29 or higher, creates the MobileThreatDefense object and installs
 * package rules read from a bundled asset. policyInitialized records whether rules are in place;
 * getInstance and the receiver both retry installation while it is false. The static helpers
 * return process ids or proc contents through the instance and return null when the instance, the
 * Knox classes or the call fail, so callers must handle null.
 */
package com.prinevia.zdetection.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.mtd.MobileThreatDefense;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class KnoxWrapper {


        private static final String TAG =  "ZKNOX";

    /**
     * Starts true and is cleared once the Knox API level is found below 29 or the Knox classes are
     * missing; isKnoxThreatAPIAvailable then returns false at once without calling Knox again.
     */
    private static boolean knoxMtdSupport = true;
    /**
     * Copies the instance's id list into an int array, e.g. ids [12, 40] give {12, 40}; a null or
     * empty list, a missing instance or any exception gives null rather than an empty array.
     */
    public static int[] getProcessId(String process) {
        try {
            KnoxWrapper instance = KnoxWrapper.getInstance();
            if (instance != null) {
                List<Integer> list = instance.processId(process);
                if (list != null && !list.isEmpty()) {
                    int i = 0;
                    int[] array = new int[list.size()];
                    // Unboxing a null element would throw NullPointerException, which the catch
                    // turns into a null result.
                    for (int rpid : list) {
                        array[i++] = rpid;
                    }
                    return array;
                }
            }
        } catch (Exception e) {
            ZLog.e(TAG,"readProcessProc: exception occureed=" + e.getMessage());
        }
        return null;
    }

        private static final String SIGNED_DATA = "signed_zips.dat";
        private EnterpriseKnoxManager enterpriseKnoxManager;
        private MobileThreatDefense knoxThreatPolicy;
        /**
         * volatile so the unlocked check in getInstance sees changes made inside the synchronized
         * initMobileThreatDefense.
         */
        private volatile boolean policyInitialized = false;
        private Context context;
        /**
         * volatile because getInstance reads it before taking the class lock.
         */
        private static volatile KnoxWrapper knoxWrapperInstance;

        /**
         * Clearing the flag is what lets initMobileThreatDefense reinstall the rules Knox removed;
         * with the flag still true the call would do nothing.
         */
        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                KnoxWrapper.info("Received: " + intent.getAction());
                policyInitialized = false;
                initMobileThreatDefense(KnoxWrapper.this.context);

            }
        };

        /**
         * Each step sits in the try so a device without the Knox classes or methods leaves the
         * fields null instead of failing. The receiver is registered first, so it stays registered
         * even if a later step fails. NoSuchMethodError and NoClassDefFoundError are Errors, not
         * Exceptions, so they are caught separately.
         */
        public KnoxWrapper(Context context) {
            try {
                this.context = context;
                registerKnoxReceiver();
                enterpriseKnoxManager = EnterpriseKnoxManager.getInstance(context);

                // Below level 29 knoxThreatPolicy is null, so isKnoxSupportThreatDefense returns
                // false and the reader methods hit a NullPointerException that they catch and turn
                // into null.
                if (EnterpriseDeviceManager.getAPILevel() >= 29) {
                    knoxThreatPolicy = new MobileThreatDefense(context);
                    initMobileThreatDefense(context);
                    ZLog.i(TAG, "KnoxWrapper::getInstance: Mobile Threat Defense initialized");
                } else {
                    knoxThreatPolicy = null;
                    ZLog.e(TAG, "KnoxWrapper::getInstance: Mobile Threat Defense not supported");
                }
            }
            catch(NoSuchMethodError e) {
                ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
            }
            catch (Exception e) {
                ZLog.e(TAG, "KnoxWrapper: can't get knox manager=" + e.getMessage());
            } catch (NoClassDefFoundError e)
            {
                ZLog.e(TAG, "KnoxWrapper: can't get the class:=" + e.getMessage());
            }
        }
    public static KnoxWrapper getInstance() {
        // Outside the lock, an existing instance whose rules are not installed retries
        // installation on every call; initMobileThreatDefense is synchronized on the instance, so
        // concurrent retries run one at a time.
        if(knoxWrapperInstance != null && !knoxWrapperInstance.policyInitialized)
        {
            knoxWrapperInstance.initMobileThreatDefense(ZDetectionInternal.getAppContext());
        }
        // The null check inside the class lock ensures at most one instance. If the app context is
        // null, this returns null and a later call tries again.
        synchronized(KnoxWrapper.class) {

            try {
                    if (KnoxWrapper.knoxWrapperInstance == null) {
                        if(ZDetectionInternal.getAppContext() != null) {
                            KnoxWrapper.knoxWrapperInstance = new KnoxWrapper(ZDetectionInternal.getAppContext());
                        }
                        else{
                            ZLog.e(TAG, "Can't get app context.");
                        }
                    }
            } catch(NoSuchMethodError e) {
                ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
            }
            catch (Exception e)
            {
                ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
            }
        }
        return KnoxWrapper.knoxWrapperInstance;

    }
        /**
         * Reads a whole asset as text and joins its lines with no separator, e.g. lines "ab" and
         * "cd" give "abcd". Returns null if the asset can't be opened, and whatever was read so
         * far if reading fails partway.
         */
        private String getSignedData(String filename) {
            AssetManager assets = context.getResources().getAssets();

            InputStream is = null;
            try {
                is = assets.open(filename, AssetManager.ACCESS_BUFFER);
            } catch (IOException e) {
                info("getSignedData: exception="+e.getMessage());
            }

            if (is == null) {
                info("getSignedData: can't open file="+filename);
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuilder buffered = new StringBuilder();

            String line;
            try {
                line = reader.readLine();
                while (line != null) {
                    buffered.append(line);
                    line = reader.readLine();
                }
            } catch (IOException e) {
                info("getSignedData: exception = " + e.getMessage());
            } finally {
                try {
                    // Closing the reader also closes the underlying asset stream.
                    reader.close();
                } catch (IOException e) {
                    info("getSignedData: close exception = " + e.getMessage());
                }
            }

            return buffered.toString();
        }

        private static void info(String msg, Object... params) {
            ZLog.i(TAG + ": " + msg, params);
        }

        /**
         * Does nothing once policyInitialized is true or when knoxThreatPolicy is null. If Knox
         * already holds package rules, it marks them initialized without rewriting them; otherwise
         * it installs the rules from the asset.
         */
        private synchronized void initMobileThreatDefense(Context context) {
        info("initMobileThreatDefense initialization");
            try {
                if (!policyInitialized) {
                    if (knoxThreatPolicy != null) {
                        if (!knoxThreatPolicy.hasPackageRules()) {
                            String data = getSignedData(SIGNED_DATA);
                            info("initMobileThreatDefense signed data : " + data);

                            int ret = knoxThreatPolicy.setPackageRules(data);

                            // Knox error codes for rejected package rules; 0 means success
                            switch (ret) {
                                case -1:
                                case -100:
                                case -101:
                                case -104:
                                case -106:
                                case -107:
                                case -108:
                                    throw new RuntimeException("Set package rules failed");
                                case 0:
                                    policyInitialized = true;
                            }
                        } else {
                            info("initMobileThreatDefense: already initialized.");
                            policyInitialized = true;
                        }
                    }
                }
            } catch (Exception e) {
                ZLog.e(TAG, "initMobileThreatDefense: exception occurred=" + e.getMessage());
            }
        }

        /**
         * True only when the Knox API level is at least 29; missing Knox classes or methods give
         * false. Unlike isKnoxThreatAPIAvailable, it neither checks activation nor creates the
         * instance.
         */
        public static boolean isKnoxMtdSupported() {
            try {
                if (EnterpriseDeviceManager.getAPILevel() >= 29) {
                    return(true);
                }
            } catch(NoSuchMethodError e) {
                ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
            } catch (NoClassDefFoundError e)
            {
                ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
            }catch (Exception e) {
                ZLog.e(TAG, "isKnoxThreatAPIAvailable: exception occurred=" + e.getMessage());
            }
            return false;
        }
        /**
         * True only when the level is at least 29, KnoxManager.isMtdActivated reports activation,
         * and the singleton holds both Knox objects. A level below 29 or missing classes turn off
         * later checks through knoxMtdSupport; a NoSuchMethodError or other exception returns
         * false but leaves later calls free to retry.
         */
        public static boolean isKnoxThreatAPIAvailable() {
            if(!knoxMtdSupport)
            {
                return (false);
            }
            boolean state = false;
            try {
                if (EnterpriseDeviceManager.getAPILevel() >= 29) {
                    if(KnoxManager.isMtdActivated(ZDetectionInternal.getAppContext()))
                    {
                        KnoxWrapper instance = KnoxWrapper.getInstance();
                        if (instance != null)
                            state = instance.isKnoxSupportThreatDefense();
                        if(!state)
                            ZLog.d(TAG, "isKnoxThreatAPIAvailable="+state);
                    }
                }
                else
                    knoxMtdSupport = false;
                return(state);

            } catch(NoSuchMethodError e) {
                ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
            } catch (NoClassDefFoundError e)
            {
                ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
                knoxMtdSupport = false;
            }
            catch (Exception e) {
                ZLog.e(TAG, "isKnoxThreatAPIAvailable: exception occurred=" + e.getMessage());
            }
            return state;
        }

        /**
         * Returns the Knox proc reader result for the given name, or null when the instance is
         * missing or the call fails.
         */
        public static String readProc(String data) {
            try {
                KnoxWrapper instance = KnoxWrapper.getInstance();
                if (instance != null) {
                    return instance.getProcReader(data);
                }
            } catch (Exception e) {
                ZLog.e(TAG, "readProc: exception occurred=" + e.getMessage());
            }

            return null;
        }

        /**
         * Same as readProc, but for the given process id.
         */
        public static String readProcessProc(String data, int pid) {
            try {
                KnoxWrapper instance = KnoxWrapper.getInstance();
                if (instance != null) {
                    return instance.getProcessProcReader(data, pid);

                }
            } catch (Exception e) {
                ZLog.e(TAG,"readProcessProc: exception occureed=" + e.getMessage());
            }

            return null;
        }


        /**
         * Registers on the context stored by the constructor, which getInstance takes from the
         * application context.
         */
        private void registerKnoxReceiver() {
            IntentFilter intentFilter = new IntentFilter("com.samsung.android.knox.intent.action.MTDL_PACKAGE_RULES_REMOVED");
            if (context != null)
                context.registerReceiver(mReceiver, intentFilter);
            else
                info("registerKnoxReceiver: can't register knox receiver. Context is null.");
        }

        /**
         * If knoxThreatPolicy is null the call throws NullPointerException here, which is logged
         * and gives null.
         */
        public String getProcReader(String filename) {
            String ret = null;

            try {
                ret = knoxThreatPolicy.procReader(filename);
            } catch (Exception e) {
                ZLog.e(TAG, "getProcReader: exception occurred=" + e.getMessage());
            }

            return ret;
        }

        public String getProcessProcReader(String data, int pid) {
            String strRet = null;
            try {
                strRet = knoxThreatPolicy.processProcReader(data, pid);
            } catch (Exception e) {
                ZLog.e(TAG, "getProcessProcReader: exception occurred=" + e.getMessage());
            }

            return strRet;
        }

        /**
         * True only when both the enterprise manager and the MobileThreatDefense object were
         * created, which happens only when construction succeeded at level 29 or above.
         */
        public boolean isKnoxSupportThreatDefense()
        {
            if(enterpriseKnoxManager != null) {
                if(knoxThreatPolicy != null)
                    return true;
            }
            return false;
        }

        /**
         * Returns the list from Knox unchanged, or null on failure, including when
         * knoxThreatPolicy is null.
         */
        public List<Integer> processId(String process) {
            List<Integer> list;
            try {
                list = knoxThreatPolicy.getProcessId(process);
                return list;
            } catch(Exception e) {
                ZLog.e(TAG, "getProcessId: exception occurred=" + e.getMessage());
            }

            return null;
    }
}

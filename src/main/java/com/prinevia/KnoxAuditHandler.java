/*
 * Registers three Knox-backed commands: listing the subject names of keystore certificates,
 * dumping the audit log to a decompressed text file, and reading a proc node through the mobile
 * threat defense API. The dump is the involved path. dumpAuditLog registers the static
 * dumpReceiver and asks the audit policy to write a gzip dump into a file descriptor. It then
 * blocks on dumpLock until the receiver's DUMP_LOG_RESULT broadcast calls notifyAll or five
 * seconds pass. After unregistering, it gunzips the dump into a second private file and returns
 * that file's path.
 */
package com.prinevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.log.AuditLogRulesInfo;
import com.samsung.android.knox.mtd.MobileThreatDefense;
import com.prinevia.zdd.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class KnoxAuditHandler extends BaseCommand {
    public KnoxAuditHandler(Context context) {
        super(context);
    }

    @Override
    void registerCommands(Map<Integer, CommandExecutor> commandMap) {
        commandMap.put(29, params -> dumpLogCommand(params));
        commandMap.put(30, params -> listCertificatesCommand(params));
        commandMap.put(31, params -> readProcCommand(params));
    }

    /**
     * Returns the subject names from listCertificates as this command's result; params is not
     * read.
     */
    private Result dumpLogCommand(Object[] params) {
        String[] certificates = listCertificates();
        return wrapResult(certificates);
    }

    /**
     * Runs dumpAuditLog and returns the path of the decompressed text file. IOException from the
     * dump or from decompression propagates out.
     */
    private Result listCertificatesCommand(Object[] params) throws IOException {
        String result = dumpAuditLog();
        return wrapResult(result);
    }

    /**
     * params[0] is the package passed to setPackageRules, and params[1] is the node passed to
     * procReader.
     */
    private Result readProcCommand(Object[] params) {
        String packageName = toStringOrNull(params[0]);
        String procNode = toStringOrNull(params[1]);
        Object result = readProcFile(packageName, procNode);
        return wrapResult(result);
    }

    /**
     * Monitor shared between dumpAuditLog, which waits on it, and dumpReceiver, which notifies it.
     * Being static, it is shared by every instance, so one result broadcast wakes all waiting
     * dumps.
     */
    static public final Object dumpLock = new Object();
    private static BroadcastReceiver dumpReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only the dump-result action wakes waiters; the other actions registered in
            // dumpAuditLog are received and ignored.
            if("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT".equals(intent.getAction()))
            {
                synchronized (dumpLock) {
                    dumpLock.notifyAll();
                }
            }
        }
    };

    /**
     * Collects the subject X.500 distinguished name of each certificate returned for keystore
     * value 7, in returned order. A null or empty list gives an empty array. Each certificate must
     * be an X509Certificate, or the cast throws.
     */
    public String[] listCertificates() {
        List<String> certificateList = new ArrayList<>();
        List<CertificateInfo> certs = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning().getCertificatesFromKeystore(7);
        if (certs != null && !certs.isEmpty()) {
            for (CertificateInfo ci : certs) {
                X509Certificate x509Cert = (X509Certificate)ci.getCertificate();
                boolean system = ci.getSystemPreloaded();
                boolean enabled = ci.getEnabled();
                x509Cert.getSubjectX500Principal().getName();
                certificateList.add(x509Cert.getSubjectX500Principal().getName());
            }
        }
        int certs_len = certificateList.size();
        return certificateList.toArray(new String[0]);
    }

    /**
     * Package rules are set only when none exist yet. Any of the listed return codes aborts with
     * RuntimeException; every other code, including other negative ones, falls through to
     * procReader.
     */
    private Object readProcFile(String packageName, String procNode) {
        MobileThreatDefense mtdManager = new MobileThreatDefense(context);
        if (!mtdManager.hasPackageRules()) {
            int ret = mtdManager.setPackageRules(packageName);
            switch (ret)
            {
                case -1:
                case -100:
                case -101:
                case -104:
                case -106:
                case -107:
                case -108:
                    throw new RuntimeException("Set package rules failed");
            }
        }
        return mtdManager.procReader(procNode);
    }

    public String dumpAuditLog() throws IOException {
        IntentFilter ift = new IntentFilter();
        ift.addAction("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT");
        ift.addAction("com.samsung.android.knox.intent.action.LOG_EXCEPTION");
        ift.addAction("com.samsung.android.knox.intent.action.AUDIT_CRITICAL_SIZE");
        ift.addAction("com.samsung.android.knox.intent.action.AUDIT_MAXIMUM_SIZE");
        ift.addAction("com.samsung.android.knox.intent.action.AUDIT_FULL_SIZE");
        ParcelFileDescriptor pfd_dump = null;
        // Registered before the dump is requested; the finally block after the wait unregisters it
        // on every exit from the wait.
        context.registerReceiver(dumpReceiver, ift);

        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(context);
        AuditLog audl = ekm.getAuditLogPolicy();

        // When audit logging is off, rules with kernel logs on and severity rule 4 are installed
        // before enabling it. A log that is already enabled keeps its existing rules.
        if (!audl.isAuditLogEnabled()) {
            AuditLogRulesInfo rules = new AuditLogRulesInfo();
            rules.setKernelLogsEnabled(true);
            rules.setSeverityRule(4);
            audl.setAuditLogRules(rules);
            audl.enableAuditLog();
        }

        // Both files live in the app's private files directory. The gzip file is recreated on each
        // call, and the text file is overwritten by the FileOutputStream below.
        File dumpFile = context.getFileStreamPath("knox_audit_dump.gz");
        File infoFile = context.getFileStreamPath("knox_audit_dump.txt");

        if (dumpFile.exists()) {
            dumpFile.delete();
        }

        // A createNewFile failure is ignored, because MODE_CREATE on the open below can still
        // create the file.
        try {
            dumpFile.createNewFile();
        } catch (IOException e) {
            e.getMessage();

        }

        // Read-write with create and truncate, so the descriptor always starts on an empty file.
        int mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        pfd_dump = ParcelFileDescriptor.open(dumpFile, mode);

        // Completion is signalled by the DUMP_LOG_RESULT broadcast, which is what the wait below
        // depends on.
        audl.dumpLogFile(-1, -1, null, pfd_dump);

        try {
            synchronized (dumpLock) {
                // Waits at most 5 seconds. On timeout it reads whatever was written, and a
                // truncated gzip stream then throws IOException; an interrupt throws instead.
                dumpLock.wait(5000);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to InterruptedIOException, so code up
            // the stack still sees the interrupt. The finally block still unregisters the receiver
            // and closes the descriptor.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Audit log dump interrupted");
        } finally {
            context.unregisterReceiver(dumpReceiver);
            pfd_dump.close();
        }

        // Copies the decompressed dump into the text file 4096 bytes at a time. All three streams
        // close on exit, even when decompression throws.
        try (FileInputStream fin = new FileInputStream(dumpFile);
             GZIPInputStream gstream = new GZIPInputStream(fin);
             FileOutputStream fstream = new FileOutputStream(infoFile)) {
            byte[] buffer = new byte[4096];
            int len;
            while((len = gstream.read(buffer, 0, buffer.length)) > 0){
                fstream.write(buffer, 0, len);
            }
        }

        return infoFile.getAbsolutePath();
    }
}

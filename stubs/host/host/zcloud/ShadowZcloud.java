/*
 * Host stand-in for two parts of the native libzcloud behind com.prinevia.zips.Zcloud (the rest
 * answers its type's default, see robolectric.properties): its certificate store (setCert keeps
 * each certificate the cloud sends, readCerts returns them, "" when there are none; no public key
 * hashes) and its uplink to the cloud, which keeps every event envelope the library sends
 * (notifyEvent) so a run can read what would have gone to the cloud.
 */
package host.zcloud;

import com.prinevia.Protocol;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = Zcloud.class, isInAndroidSdk = false)
public class ShadowZcloud {

    private static final List<String> certs = new CopyOnWriteArrayList<>();
    private static final List<byte[]> events = new CopyOnWriteArrayList<>();

    @Implementation
    protected static boolean setCert(String cert) {
        certs.add(cert);
        return true;
    }

    @Implementation
    protected static String readCerts() {
        return String.join("", certs);
    }

    @Implementation
    protected static String[] readPublicKeyHashes() {
        return new String[0];
    }

    @Implementation
    protected static void notifyEvent(byte[] data) {
        events.add(data);
    }

    /** The threat-detected events sent to the cloud so far, oldest first. */
    public static List<ZipsZcloud.zEventThreatDetected> threatsSent() {
        List<ZipsZcloud.zEventThreatDetected> threats = new ArrayList<>();
        for (byte[] data : events) {
            try {
                Protocol.ZipsEventEnvelope envelope = Protocol.ZipsEventEnvelope.parseFrom(data);
                if (envelope.getHeader().getZipsEventName() == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED) {
                    threats.add(envelope.getBody().getThreatDetected());
                }
            } catch (Exception e) {
                // not an event envelope: skipped
            }
        }
        return threats;
    }

    @Resetter
    public static void reset() {
        certs.clear();
        events.clear();
    }
}

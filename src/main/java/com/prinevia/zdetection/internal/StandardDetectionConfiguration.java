/*
 * Supplies one concrete DetectionConfiguration for a detection component: a device id built from
 * the device's ANDROID_ID setting and the app's package name, an auto-login decision handed off to
 * ZDetectionInternal, and a fixed text of PEM-encoded certificates. The four methods that could
 * produce notifications or an intent all return null. The class declares no fields and keeps no
 * state between calls, so its methods can be called in any order. Each result depends only on the
 * arguments, the device settings or what ZDetectionInternal reports at that moment. getDeviceId
 * gives the same value on every call for as long as its two inputs stay the same.
 */
package com.prinevia.zdetection.internal;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.prinevia.zdetection.api.v1.Threat;

import java.util.List;
import java.util.UUID;

/**
 * A DetectionConfiguration that overrides the base class's hooks with fixed behaviour. It adds no
 * fields, so any instance state comes only from DetectionConfiguration. Two instances of this
 * class behave identically: neither reads anything that differs between instances.
 */
public class StandardDetectionConfiguration extends DetectionConfiguration {

    /**
     * No-argument constructor, so the class can be created without any setup. It does nothing
     * beyond the base class's own initialisation, because this class has nothing of its own to
     * initialise.
     */
    public StandardDetectionConfiguration() {
        // This explicit call runs the superclass's no-argument constructor, the same call Java
        // would insert if the line were left out. Removing it changes nothing. Replacing it with a
        // call to another base constructor would change how the inherited state starts out.
        super();
    }

    /**
     * Derives a stable per-app device identifier in three steps. It reads the ANDROID_ID secure
     * setting, joins it with the calling app's package name into one byte array, and turns the
     * bytes into a name-based UUID string. No randomness is involved, so repeated calls with the
     * same setting and package name return the same string, and nothing is cached between calls.
     * The id changes whenever the ANDROID_ID value changes, for example after a factory reset,
     * which gives the device a new ANDROID_ID. The id also differs for each package.
     */
    @Override
    public String getDeviceId(Context context) {
        // Settings.Secure.getString returns the stored text of the setting, or null when it is not
        // set. On current Android versions ANDROID_ID is scoped to the app's signing key and the
        // device user, so two apps signed with different keys already see different values here.
        // Reading this setting needs no runtime permission. The call goes through the context's
        // ContentResolver, so the context passed in must be able to supply one.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The ANDROID_ID comes first and the package name directly after it, with no separator.
        // Changing the order or adding a separator changes every id already issued. If the setting
        // comes back null, Java string concatenation inserts the text "null", so an id is still
        // produced. Example: a 16-character ANDROID_ID and the 32-character package name
        // "com.prinevia.zdetection.sample" give a 48-character string. getBytes() uses the
        // platform default charset, which on Android is UTF-8, so these ASCII characters become 48
        // bytes.
        byte[] bb = (androidId + context.getPackageName()).getBytes();
        // nameUUIDFromBytes hashes the bytes with MD5 and then overwrites the version bits to 3
        // and the variant bits to the IETF layout. Worked case: the 48 input bytes from the
        // example above become a 16-byte digest, which becomes a 128-bit UUID. The raw ANDROID_ID
        // therefore does not appear in the result, only this hash of it joined with the package
        // name. Any change to a single input byte gives an unrelated UUID.
        UUID uuid = UUID.nameUUIDFromBytes(bb);
        // UUID.toString formats the 128 bits as 32 lowercase hexadecimal digits in the 8-4-4-4-12
        // grouping, giving 36 characters with the hyphens. Because this is a version 3 UUID, the
        // first digit of the third group is always 3. Code that stores or compares the id should
        // treat it as this exact lowercase form, because an uppercase copy would not match with a
        // plain equals.
        return uuid.toString();
    }

    /**
     * Decides whether an automatic login should be tried. This class keeps no flag of its own for
     * this and leaves the whole decision to ZDetectionInternal. The answer is computed again on
     * every call, so it follows any change in what ZDetectionInternal reports between calls.
     */
    @Override
    public boolean shouldAttemptAutoLogin() {
        // This method receives no Context parameter, unlike the other overrides here, so it takes
        // the application-wide context held statically by ZDetectionInternal. The result therefore
        // depends on that context having been made available to ZDetectionInternal before this
        // method is called.
        Context context = ZDetectionInternal.getAppContext();
        // Returns exactly what hasConfigToAutoLogin reports for that context, with nothing added
        // or negated here. Any change to when auto-login is attempted has to be made in
        // ZDetectionInternal's check, not in this class.
        return ZDetectionInternal.hasConfigToAutoLogin(context);
    }

    /**
     * Would build the notification shown while detection is running. This configuration provides
     * none: the context argument is ignored and the method has no other branch.
     */
    @Override
    public Notification createRunningNotification(Context context) {
        // Returns null on every call, so any caller asking this configuration for a running
        // notification gets no Notification object. That caller has to handle the null itself, or
        // a different DetectionConfiguration subclass has to supply the notification.
        return null;
    }

    /**
     * Would build a notification about the listed permissions, together with a pending intent. All
     * three arguments are ignored here. The same result comes back whether the permission list is
     * empty, has duplicates or is null.
     */
    @Override
    public Notification createPermissionNotification(Context context, Intent defaultPendingIntent, List<String> permissions) {
        // Returns null on every call, so this configuration never turns the defaultPendingIntent
        // or the permission names into a visible notification. A caller relying on one receives
        // null instead.
        return null;
    }

    /**
     * Would build a notification describing a detected Threat. The Threat and the context are not
     * read, so every kind of threat, and a null threat, gives the same result.
     */
    @Override
    public Notification createThreatNotification(Context context, Threat threat) {
        // Returns null on every call, so this configuration supplies no notification for a threat.
        // A caller that needs one has to deal with the null value.
        return null;
    }

    /**
     * Would provide an Intent for a justification screen. Only the null return below runs, and the
     * context is not used.
     */
    @Override
    public Intent getJustificationIntent(Context context) {
        // Returns null on every call, so no Intent is offered. Code that starts an activity from
        // this result without checking it first would be handed null.
        return null;
    }

    /**
     * Returns one string holding a series of PEM certificate blocks laid end to end. The method
     * takes no arguments and reads no state, so every call gives identical text. The text is only
     * returned from here: no parsing, checking or validity handling is done in this class.
     * Anything that consumes it has to split it into separate certificates itself.
     */
    @Override
    public String getSupportedCertificates() {
        // All pieces are string literals joined with +, which Java treats as one constant
        // expression, so the joining happens once and every call returns the same interned String.
        // Each block opens with the BEGIN CERTIFICATE marker line and closes with the END
        // CERTIFICATE marker line, and every line, including each END line, ends in a newline.
        // When adding or removing a block, keep that trailing newline after END. For example,
        // dropping it would make the next block's first line run on as -----END
        // CERTIFICATE----------BEGIN CERTIFICATE-----, which no longer forms two separate marker
        // lines. Body lines are base64 and must be copied exactly, since changing one character
        // changes the encoded bytes.
        return "-----BEGIN CERTIFICATE-----\n" +
                "MIIGtjCCBZ6gAwIBAgIIZxKpBjz999wwDQYJKoZIhvcNAQELBQAwgbQxCzAJBgNV\n" +
                "BAYTAlVTMRAwDgYDVQQIEwdBcml6b25hMRMwEQYDVQQHEwpTY290dHNkYWxlMRow\n" +
                "GAYDVQQKExFHb0RhZGR5LmNvbSwgSW5jLjEtMCsGA1UECxMkaHR0cDovL2NlcnRz\n" +
                "LmdvZGFkZHkuY29tL3JlcG9zaXRvcnkvMTMwMQYDVQQDEypHbyBEYWRkeSBTZWN1\n" +
                "cmUgQ2VydGlmaWNhdGUgQXV0aG9yaXR5IC0gRzIwHhcNMTgwNTMxMTUwMjA5WhcN\n" +
                "MjAwNzE2MTIzMjM5WjA9MSEwHwYDVQQLExhEb21haW4gQ29udHJvbCBWYWxpZGF0\n" +
                "ZWQxGDAWBgNVBAMMDyouemltcGVyaXVtLmNvbTCCASIwDQYJKoZIhvcNAQEBBQAD\n" +
                "ggEPADCCAQoCggEBAMPu17wedhj9JirLwno6xcAPmI5mW8QuebjwThwdYAkEXFjG\n" +
                "hJ3GOWm7gagnOF6LMBxfWIeJZBYjSfVs09PK2htsgNpGNa5MTSxjgvOFqG/0HDXs\n" +
                "YZ6gHbNlC01mdQlmRyK5hYVInCcXzVhV2mqxsPsx6gaRsen1X966yxUqfMLaidCg\n" +
                "cOJnMIWXBrQ2bMEAZLLD7033q4lW4neMgnPkZpSuYS1XmELSf41iajRW4E5B8foO\n" +
                "iJ1JJddIBPdadP7VTDmeL2KfXwoQAJ68EY3c2tDBdp5w4AeN+FIJdRGpH8d4dHh2\n" +
                "6ynOkPmI9kpw2x9Se0eAfliCVFjDWse/7v5faikCAwEAAaOCA0AwggM8MAwGA1Ud\n" +
                "EwEB/wQCMAAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMA4GA1UdDwEB\n" +
                "/wQEAwIFoDA3BgNVHR8EMDAuMCygKqAohiZodHRwOi8vY3JsLmdvZGFkZHkuY29t\n" +
                "L2dkaWcyczEtODMzLmNybDBdBgNVHSAEVjBUMEgGC2CGSAGG/W0BBxcBMDkwNwYI\n" +
                "KwYBBQUHAgEWK2h0dHA6Ly9jZXJ0aWZpY2F0ZXMuZ29kYWRkeS5jb20vcmVwb3Np\n" +
                "dG9yeS8wCAYGZ4EMAQIBMHYGCCsGAQUFBwEBBGowaDAkBggrBgEFBQcwAYYYaHR0\n" +
                "cDovL29jc3AuZ29kYWRkeS5jb20vMEAGCCsGAQUFBzAChjRodHRwOi8vY2VydGlm\n" +
                "aWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkvZ2RpZzIuY3J0MB8GA1UdIwQY\n" +
                "MBaAFEDCvSeOzDSDMKIz1/tss/C0LIDOMCkGA1UdEQQiMCCCDyouemltcGVyaXVt\n" +
                "LmNvbYINemltcGVyaXVtLmNvbTAdBgNVHQ4EFgQUIWPxmLWktM2mopqQxwli8U9T\n" +
                "wfIwggGABgorBgEEAdZ5AgQCBIIBcASCAWwBagB3AKS5CZC0GFgUh7sTosxncAo8\n" +
                "NZgE+RvfuON3zQ7IDdwQAAABY7a5RS8AAAQDAEgwRgIhAJOb5/PFx/AsELlm7oS2\n" +
                "poDH7vfBAjN6uEoFNIQSzBlXAiEAh9sj7ABXUzxIDOAAtimLDFo/SxFjro4CR8Cx\n" +
                "iM1cc/IAdwDuS723dc5guuFCaR+r4Z5mow9+X7By2IMAxHuJeqj9ywAAAWO2uUbL\n" +
                "AAAEAwBIMEYCIQDTPhtd7if/h1tsXcb0RYipG4mXVDEQIrd05bzHhUM+CQIhAPYm\n" +
                "QNEmXr0SeTw1og+Rj0UXpeDTN1//GSjGxymDnBorAHYAXqdz+d9WwOe1Nkh90Eng\n" +
                "MnqRmgyEoRIShBh1loFxRVgAAAFjtrlHtwAABAMARzBFAiEA8pW/f1Y7kml+KGwn\n" +
                "ramoLzacuVapgkUFyj1hGwPSL9sCIG3zMN0HMIbpFCXY/pWa41yXz24d3B+tF8f+\n" +
                "6JV9dhWCMA0GCSqGSIb3DQEBCwUAA4IBAQAMCfYlL1c+x5u9ej1Ml1O0kERSENlx\n" +
                "Nf+frJ45mW5Oatp6U7QdWtQ2PaYrOh76HwDel1fczdUKKkGHRKdJt0R0TVVs5KSO\n" +
                "UdQhToYGGQq8KePSXeYQ8KXK47/5a/4SleDWpLOBIWrYwhboH0TPaaT5Yqw8eH71\n" +
                "v2UXZYNlUdxgyiqqL5DOAQUgn/n4qHfYQL/3deDoNKo9+GU4pEi1bnDiRwyNCQrz\n" +
                "UKWAToJIwx/5Tgslk1YPGQseOIGS0J/6D38YC4de5FS8YKaFqkX807ejm6ku/c37\n" +
                "alB2uOpsGqBi/hr8lISuLZyo59bBnzQRHXAuBRCuHUfTUgbCjHMGQO6x\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIEADCCAuigAwIBAgIBADANBgkqhkiG9w0BAQUFADBjMQswCQYDVQQGEwJVUzEh\n" +
                "MB8GA1UEChMYVGhlIEdvIERhZGR5IEdyb3VwLCBJbmMuMTEwLwYDVQQLEyhHbyBE\n" +
                "YWRkeSBDbGFzcyAyIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTA0MDYyOTE3\n" +
                "MDYyMFoXDTM0MDYyOTE3MDYyMFowYzELMAkGA1UEBhMCVVMxITAfBgNVBAoTGFRo\n" +
                "ZSBHbyBEYWRkeSBHcm91cCwgSW5jLjExMC8GA1UECxMoR28gRGFkZHkgQ2xhc3Mg\n" +
                "MiBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTCCASAwDQYJKoZIhvcNAQEBBQADggEN\n" +
                "ADCCAQgCggEBAN6d1+pXGEmhW+vXX0iG6r7d/+TvZxz0ZWizV3GgXne77ZtJ6XCA\n" +
                "PVYYYwhv2vLM0D9/AlQiVBDYsoHUwHU9S3/Hd8M+eKsaA7Ugay9qK7HFiH7Eux6w\n" +
                "wdhFJ2+qN1j3hybX2C32qRe3H3I2TqYXP2WYktsqbl2i/ojgC95/5Y0V4evLOtXi\n" +
                "EqITLdiOr18SPaAIBQi2XKVlOARFmR6jYGB0xUGlcmIbYsUfb18aQr4CUWWoriMY\n" +
                "avx4A6lNf4DD+qta/KFApMoZFv6yyO9ecw3ud72a9nmYvLEHZ6IVDd2gWMZEewo+\n" +
                "YihfukEHU1jPEX44dMX4/7VpkI+EdOqXG68CAQOjgcAwgb0wHQYDVR0OBBYEFNLE\n" +
                "sNKR1EwRcbNhyz2h/t2oatTjMIGNBgNVHSMEgYUwgYKAFNLEsNKR1EwRcbNhyz2h\n" +
                "/t2oatTjoWekZTBjMQswCQYDVQQGEwJVUzEhMB8GA1UEChMYVGhlIEdvIERhZGR5\n" +
                "IEdyb3VwLCBJbmMuMTEwLwYDVQQLEyhHbyBEYWRkeSBDbGFzcyAyIENlcnRpZmlj\n" +
                "YXRpb24gQXV0aG9yaXR5ggEAMAwGA1UdEwQFMAMBAf8wDQYJKoZIhvcNAQEFBQAD\n" +
                "ggEBADJL87LKPpH8EsahB4yOd6AzBhRckB4Y9wimPQoZ+YeAEW5p5JYXMP80kWNy\n" +
                "OO7MHAGjHZQopDH2esRU1/blMVgDoszOYtuURXO1v0XJJLXVggKtI3lpjbi2Tc7P\n" +
                "TMozI+gciKqdi0FuFskg5YmezTvacPd+mSYgFFQlq25zheabIZ0KbIIOqPjCDPoQ\n" +
                "HmyW74cNxA9hi63ugyuV+I6ShHI56yDqg+2DzZduCLzrTia2cyvk0/ZM/iZx4mER\n" +
                "dEr/VxqHD3VILs9RaRegAhJhldXRQLIQTO7ErBBDpqWeCtWVYpoNz4iCxTIM5Cuf\n" +
                "ReYNnyicsbkqWletNw+vHX/bvZ8=\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIGLDCCBRSgAwIBAgIQApUpeYiqOhba+LAMqCJc6DANBgkqhkiG9w0BAQsFADBE\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMR4wHAYDVQQDExVE\n" +
                "aWdpQ2VydCBHbG9iYWwgQ0EgRzIwHhcNMTcxMTIyMDAwMDAwWhcNMTgxMTIxMTIw\n" +
                "MDAwWjBpMQswCQYDVQQGEwJVUzETMBEGA1UECBMKV2FzaGluZ3RvbjEQMA4GA1UE\n" +
                "BxMHU2VhdHRsZTEYMBYGA1UEChMPQW1hem9uLmNvbSBJbmMuMRkwFwYDVQQDDBAq\n" +
                "LmNsb3VkZnJvbnQubmV0MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA\n" +
                "o9KMZ+HKu9c/ystE8QBIrDea9ZcPkuG6/gi0O0mp2rRsYCHavM/SyBRyhdIN5A0y\n" +
                "9tX8l3Ei0M5sTmF0TCXS8Jmctwh+1pmokHotEJU+UtNS9iqW3nsBfsuoaa4a6Uhd\n" +
                "b4Ciw22jjJq8CX+I3/22Hu9dG/Ndi2HyFx2CurzLMhtBxF2GxNAb/pnTPprsYWAj\n" +
                "JIfDBU+bu/xhINTeOm2o0FTI6cIXuvgxWqa7OMOIcJwZ2DiAxiw9f4Tkw4i+vS7w\n" +
                "ut7JRRpfZzVf23M7Ks0k+bI0cNJ0FFsImiWrdEJ1FHachQKdM4B/TFPVvzlKvj6N\n" +
                "3CGs1VfPyp8epW3AYWcPeQIDAQABo4IC8zCCAu8wHwYDVR0jBBgwFoAUJG4rLdBq\n" +
                "klFRJWkBqppHponnQCAwHQYDVR0OBBYEFDduUSIWNLfd/7A9+56K4fNRBB0kMCsG\n" +
                "A1UdEQQkMCKCECouY2xvdWRmcm9udC5uZXSCDmNsb3VkZnJvbnQubmV0MA4GA1Ud\n" +
                "DwEB/wQEAwIFoDAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwdwYDVR0f\n" +
                "BHAwbjA1oDOgMYYvaHR0cDovL2NybDMuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0R2xv\n" +
                "YmFsQ0FHMi5jcmwwNaAzoDGGL2h0dHA6Ly9jcmw0LmRpZ2ljZXJ0LmNvbS9EaWdp\n" +
                "Q2VydEdsb2JhbENBRzIuY3JsMEwGA1UdIARFMEMwNwYJYIZIAYb9bAEBMCowKAYI\n" +
                "KwYBBQUHAgEWHGh0dHBzOi8vd3d3LmRpZ2ljZXJ0LmNvbS9DUFMwCAYGZ4EMAQIC\n" +
                "MHQGCCsGAQUFBwEBBGgwZjAkBggrBgEFBQcwAYYYaHR0cDovL29jc3AuZGlnaWNl\n" +
                "cnQuY29tMD4GCCsGAQUFBzAChjJodHRwOi8vY2FjZXJ0cy5kaWdpY2VydC5jb20v\n" +
                "RGlnaUNlcnRHbG9iYWxDQUcyLmNydDAMBgNVHRMBAf8EAjAAMIIBBAYKKwYBBAHW\n" +
                "eQIEAgSB9QSB8gDwAHYAu9nfvB+KcbWTlCOXqpJ7RzhXlQqrUugakJZkNo4e0YUA\n" +
                "AAFf4RRGUQAABAMARzBFAiBYd8E/jm2edsDB3L+Y7DtQ5LFIMqRufOgZWcJK80Ui\n" +
                "+gIhALvajjPRGQYpp+I6bc4jdCF+x0E0bKzB9RVgRS5Ndr7uAHYAh3W/51l8+IxD\n" +
                "mV+9827/Vo1HVjb/SrVgwbTq/16ggw8AAAFf4RRGgAAABAMARzBFAiBpkGnFG/Xi\n" +
                "SjpKgyowScd+3th9IQ1JC2bq/oAADAGb/AIhAOU3b4N9MTl9RuyVVHxyVmEl687S\n" +
                "L//qmx0X7qMp5ae6MA0GCSqGSIb3DQEBCwUAA4IBAQBJ8o7NMkRnn1/vMsT5+bD2\n" +
                "KSYXy4oQPcPsVrJv6g11QwwRyVlF10pHMKDb7FXSnWT/hax/ELEUfjTGxH7hh3aK\n" +
                "nmzmNaF8fT4+KnfYki2OwESF2T+PXCJrXdv4sx7CpWE0JQxTLQFP4VoOvtujt03m\n" +
                "MInt4Y/cXtDKWN5vD5lekqRm35DF1dYtHb7fqmtee1EDkOhh+agWAUH4DeMiLH6T\n" +
                "cVgnwNwG2q1a870hvlLotQpCyM7TbsSSPlrDGk2hqeqGPEyxk6Zl79epEktTxHpa\n" +
                "bLweTBhYzpW1XfNK8uzOFxY0HMtBIpwlPcjuNgMKoS0N3S/7MeRK1bWR5zy7iPGc\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIGKTCCBRGgAwIBAgIQAp7jbAIBs3dIjqHU5IZWXjANBgkqhkiG9w0BAQsFADBE\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMR4wHAYDVQQDExVE\n" +
                "aWdpQ2VydCBHbG9iYWwgQ0EgRzIwHhcNMTgxMDA4MDAwMDAwWhcNMTkxMDA5MTIw\n" +
                "MDAwWjBqMQswCQYDVQQGEwJVUzETMBEGA1UECBMKV2FzaGluZ3RvbjEQMA4GA1UE\n" +
                "BxMHU2VhdHRsZTEZMBcGA1UEChMQQW1hem9uLmNvbSwgSW5jLjEZMBcGA1UEAwwQ\n" +
                "Ki5jbG91ZGZyb250Lm5ldDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEB\n" +
                "AJZ6PozLj9mQla/FT+MxDVgVF3qrw33i8cZR0dYOYRASZiH+omzJLEqKnj7dmXU9\n" +
                "kfC1OsKoWYeeLiZLoG4Dqo10PiTED3mZ6SQzNuZZ/hnJC5aYuAs/bd/w5PMMtTww\n" +
                "WHBWGck/8/RA/L1EQ+MB0EmPQI6H2toL5l2cbjSeg3nOQ9dzeSfjtsfMpKkxeobc\n" +
                "d+i+fU870bP8F9KJUeOtGUfbZuhqO205xUEZrcPHEufJgsJi+9FAGnLHe0Bc4dK3\n" +
                "sc7ld5RydpBddGCOC3dN82NKVlNfhciJ47RizZ/mRBgBqj8/GI4YkFcspgW9gKuH\n" +
                "8vUckjx9HrCtWJAE5Vr/kDMCAwEAAaOCAu8wggLrMB8GA1UdIwQYMBaAFCRuKy3Q\n" +
                "apJRUSVpAaqaR6aJ50AgMB0GA1UdDgQWBBS9aHeW676NbYgPQqDGTnzoT9iUGjAr\n" +
                "BgNVHREEJDAigg5jbG91ZGZyb250Lm5ldIIQKi5jbG91ZGZyb250Lm5ldDAOBgNV\n" +
                "HQ8BAf8EBAMCBaAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMHcGA1Ud\n" +
                "HwRwMG4wNaAzoDGGL2h0dHA6Ly9jcmwzLmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEds\n" +
                "b2JhbENBRzIuY3JsMDWgM6Axhi9odHRwOi8vY3JsNC5kaWdpY2VydC5jb20vRGln\n" +
                "aUNlcnRHbG9iYWxDQUcyLmNybDBMBgNVHSAERTBDMDcGCWCGSAGG/WwBATAqMCgG\n" +
                "CCsGAQUFBwIBFhxodHRwczovL3d3dy5kaWdpY2VydC5jb20vQ1BTMAgGBmeBDAEC\n" +
                "AjB0BggrBgEFBQcBAQRoMGYwJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmRpZ2lj\n" +
                "ZXJ0LmNvbTA+BggrBgEFBQcwAoYyaHR0cDovL2NhY2VydHMuZGlnaWNlcnQuY29t\n" +
                "L0RpZ2lDZXJ0R2xvYmFsQ0FHMi5jcnQwCQYDVR0TBAIwADCCAQMGCisGAQQB1nkC\n" +
                "BAIEgfQEgfEA7wB1ALvZ37wfinG1k5Qjl6qSe0c4V5UKq1LoGpCWZDaOHtGFAAAB\n" +
                "ZlT5wBEAAAQDAEYwRAIgeP4X5cOzsw5j1dnEToeG4CVdeLVdrj+/nw/qoU7zfrUC\n" +
                "IAY84kR/7I6n6BkVjaqvQY6PrNKgYkPy+G8JNBpPHrEVAHYAh3W/51l8+IxDmV+9\n" +
                "827/Vo1HVjb/SrVgwbTq/16ggw8AAAFmVPnAngAABAMARzBFAiEA/ykbFbpwAPSu\n" +
                "QTV6SrxeZvpLDEVjR23bL5wHtd7gu54CIDi6db9yGeZVDq6OBURx0jRJIhTgg8EI\n" +
                "v3wRsiSj9wK3MA0GCSqGSIb3DQEBCwUAA4IBAQBZAXjdOHVBp+Q57Kio7I4x5G8A\n" +
                "7aZT1vHY+OzaKXOnGbY7/yO/Aio/siJzo2rNDHDh0JTbTuHuxt/X7/B9L1Lz1j6u\n" +
                "fCbpHnRK8jBXmayMvEHLS29Be5s9muLydVxdMm9WM33g6tqDikVXARDriwIs8B+P\n" +
                "xwndFkh5muUXPw8mSnmFjyLYNjTV+NzX38I4s1JvjpoFTnzLybiHVZr6Wt3Jo8QY\n" +
                "ggSuU5SoK/bOtSb7apixTOxsPY23llverRdsMigWLSKsbcW107wfspNbo+kr8i6S\n" +
                "r0kGf9EEaTijWa+DQmHsAt1nknoDpz5hn7w6FxL2LJaAtUMmAWrYyKFjFbip\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIE0zCCA7ugAwIBAgIQGNrRniZ96LtKIVjNzGs7SjANBgkqhkiG9w0BAQUFADCB\n" +
                "yjELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQL\n" +
                "ExZWZXJpU2lnbiBUcnVzdCBOZXR3b3JrMTowOAYDVQQLEzEoYykgMjAwNiBWZXJp\n" +
                "U2lnbiwgSW5jLiAtIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MUUwQwYDVQQDEzxW\n" +
                "ZXJpU2lnbiBDbGFzcyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0\n" +
                "aG9yaXR5IC0gRzUwHhcNMDYxMTA4MDAwMDAwWhcNMzYwNzE2MjM1OTU5WjCByjEL\n" +
                "MAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQLExZW\n" +
                "ZXJpU2lnbiBUcnVzdCBOZXR3b3JrMTowOAYDVQQLEzEoYykgMjAwNiBWZXJpU2ln\n" +
                "biwgSW5jLiAtIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MUUwQwYDVQQDEzxWZXJp\n" +
                "U2lnbiBDbGFzcyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0aG9y\n" +
                "aXR5IC0gRzUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCvJAgIKXo1\n" +
                "nmAMqudLO07cfLw8RRy7K+D+KQL5VwijZIUVJ/XxrcgxiV0i6CqqpkKzj/i5Vbex\n" +
                "t0uz/o9+B1fs70PbZmIVYc9gDaTY3vjgw2IIPVQT60nKWVSFJuUrjxuf6/WhkcIz\n" +
                "SdhDY2pSS9KP6HBRTdGJaXvHcPaz3BJ023tdS1bTlr8Vd6Gw9KIl8q8ckmcY5fQG\n" +
                "BO+QueQA5N06tRn/Arr0PO7gi+s3i+z016zy9vA9r911kTMZHRxAy3QkGSGT2RT+\n" +
                "rCpSx4/VBEnkjWNHiDxpg8v+R70rfk/Fla4OndTRQ8Bnc+MUCH7lP59zuDMKz10/\n" +
                "NIeWiu5T6CUVAgMBAAGjgbIwga8wDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8E\n" +
                "BAMCAQYwbQYIKwYBBQUHAQwEYTBfoV2gWzBZMFcwVRYJaW1hZ2UvZ2lmMCEwHzAH\n" +
                "BgUrDgMCGgQUj+XTGoasjY5rw8+AatRIGCx7GS4wJRYjaHR0cDovL2xvZ28udmVy\n" +
                "aXNpZ24uY29tL3ZzbG9nby5naWYwHQYDVR0OBBYEFH/TZafC3ey78DAJ80M5+gKv\n" +
                "MzEzMA0GCSqGSIb3DQEBBQUAA4IBAQCTJEowX2LP2BqYLz3q3JktvXf2pXkiOOzE\n" +
                "p6B4Eq1iDkVwZMXnl2YtmAl+X6/WzChl8gGqCBpH3vn5fJJaCGkgDdk+bW48DW7Y\n" +
                "5gaRQBi5+MHt39tBquCWIMnNZBU4gcmU7qKEKQsTb47bDN0lAtukixlE0kF6BWlK\n" +
                "WE9gyn6CagsCqiUXObXbf+eEZSqVir2G3l6BFoMtEMze/aiCKm0oHw0LxOXnGiYZ\n" +
                "4fQRbxC1lfznQgUy286dUV4otp6F01vvpX1FQHKOtw5rDgb7MzVIcbidJ4vEZV8N\n" +
                "hnacRHr2lVz2XTIIM6RUthg/aFzyQkqFOFSDX9HoLPKsEdao7WNq\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIGojCCBYqgAwIBAgIQBTr4ehZoHAeMTj0AQUnB9zANBgkqhkiG9w0BAQsFADBN\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMScwJQYDVQQDEx5E\n" +
                "aWdpQ2VydCBTSEEyIFNlY3VyZSBTZXJ2ZXIgQ0EwHhcNMjAwNzA5MDAwMDAwWhcN\n" +
                "MjIwOTIzMTIwMDAwWjBnMQswCQYDVQQGEwJVUzEOMAwGA1UECBMFVGV4YXMxFzAV\n" +
                "BgNVBAcTDkZhcm1lcnMgQnJhbmNoMRcwFQYDVQQKEw5aaW1wZXJpdW0sIEluYzEW\n" +
                "MBQGA1UEAwwNKi56ZGV2em9vLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCC\n" +
                "AQoCggEBALOrHL7WT9dhw6W08/zDpW7D/IL8N/3KQey2Yj8Ha5FzMR1pLcGU0lZp\n" +
                "EVN42hA2/qaSqh+qLv5h/wzu1UVK+WtZetO/PxMA38xFdJghR+f2YRB21HGixU5P\n" +
                "APHzxsCNv8xPjG/P7K2iiVWArwlhCfZwiGsYzhjQS5kphF29iYIdHaGIgb/9dEgV\n" +
                "SGMD8pyzlFKK+CosVl4hU2hqeihMYb114nnVROi3pLxGfnf4UuZk3bnJgVFNp9Y9\n" +
                "VGWwqYghYae0sHgM2EKYQaWEhRr2ibW1xhMTpWl7owv3kk1YAMm33BEtPSKR6D3J\n" +
                "noDue/tZWQFKGrtc8hhlHeWRYttpddcCAwEAAaOCA2IwggNeMB8GA1UdIwQYMBaA\n" +
                "FA+AYRyCMWHVLyjnjUY4tCzhxtniMB0GA1UdDgQWBBTFfWi8B+WmG4gN1vO4fdvT\n" +
                "ZeGv3DAlBgNVHREEHjAcgg0qLnpkZXZ6b28uY29tggt6ZGV2em9vLmNvbTAOBgNV\n" +
                "HQ8BAf8EBAMCBaAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMGsGA1Ud\n" +
                "HwRkMGIwL6AtoCuGKWh0dHA6Ly9jcmwzLmRpZ2ljZXJ0LmNvbS9zc2NhLXNoYTIt\n" +
                "ZzYuY3JsMC+gLaArhilodHRwOi8vY3JsNC5kaWdpY2VydC5jb20vc3NjYS1zaGEy\n" +
                "LWc2LmNybDBMBgNVHSAERTBDMDcGCWCGSAGG/WwBATAqMCgGCCsGAQUFBwIBFhxo\n" +
                "dHRwczovL3d3dy5kaWdpY2VydC5jb20vQ1BTMAgGBmeBDAECAjB8BggrBgEFBQcB\n" +
                "AQRwMG4wJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmRpZ2ljZXJ0LmNvbTBGBggr\n" +
                "BgEFBQcwAoY6aHR0cDovL2NhY2VydHMuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0U0hB\n" +
                "MlNlY3VyZVNlcnZlckNBLmNydDAMBgNVHRMBAf8EAjAAMIIBfQYKKwYBBAHWeQIE\n" +
                "AgSCAW0EggFpAWcAdgBGpVXrdfqRIDC1oolp9PN9ESxBdL79SbiFq/L8cP5tRwAA\n" +
                "AXM1cWmeAAAEAwBHMEUCIHePEEyCj9pWiWZHfeQ2kJWAC6Q84qYjYLgyoA48S/u9\n" +
                "AiEA/2qGdvpbUuEZMaZky6BZUxXphW99a3MXWznhvgr61xoAdgAiRUUHWVUkVpY/\n" +
                "oS/x922G4CMmY63AS39dxoNcbuIPAgAAAXM1cWl0AAAEAwBHMEUCIAUkQjymSzb3\n" +
                "lwJxdIRp3Nu6Stc659prvRN94jon1ta1AiEA4icXxAiL2ICztz+V8kJ20DOJqSw9\n" +
                "AUka/p46ut76O14AdQBRo7D1/QF5nFZtuDd4jwykeswbJ8v3nohCmg3+1IsF5QAA\n" +
                "AXM1cWnEAAAEAwBGMEQCIE759MH6SrB9M8Nogww0/It/E/i6HEGW1ZGY7kO3p5jT\n" +
                "AiAYj6Su98d0dv6XC+njUZb/ECUwE0IoaGmpOwMjICHTcjANBgkqhkiG9w0BAQsF\n" +
                "AAOCAQEAHwmecX8J9ZN01ocRyUpyG2Jq0C/O4ndYaafaYZLe4G5f9WMau/xR4XWx\n" +
                "pARQ2+RA7+ofYXMLWhh5m27fOp7GDFboLNAVR52hAecVueDyuSSukLkT14D5H0eN\n" +
                "Wxg/q8wtSD7OGu1Z9FsIwU9/BSpY7JUr8JnWKPDi/ZlxHZN115Vqr4Zw2mV5eJsp\n" +
                "pk0+n8e094dfirARZ0i0ppATI8vdrcRtliV3gbCau3x2QBK9skJhploXP5mFwr+E\n" +
                "ART/BBWBWAfq27KSRecR3Tj0aDVoHT0dtuR37DsgQ2lnsYhoII5yTQo4TV48T9pP\n" +
                "0wMlHgHAjs7sMJdanm+kLKFme7/rOQ==\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIF4jCCBMqgAwIBAgICBC0wDQYJKoZIhvcNAQELBQAwYzELMAkGA1UEBhMCVVMx\n" +
                "GDAWBgNVBAoTD1UuUy4gR292ZXJubWVudDEMMAoGA1UECxMDRG9EMQwwCgYDVQQL\n" +
                "EwNQS0kxHjAcBgNVBAMTFURPRCBPQU5ETSBJRCBTVyBDQS0zODAeFw0xODA1MTQy\n" +
                "MTIyNDVaFw0yMTA1MTQyMTIyNDVaMIGBMQswCQYDVQQGEwJVUzEYMBYGA1UEChMP\n" +
                "VS5TLiBHb3Zlcm5tZW50MQwwCgYDVQQLEwNEb0QxETAPBgNVBAsTCE1vYmlsaXR5\n" +
                "MQ0wCwYDVQQLEwRESVNBMSgwJgYDVQQDEx9mbW1kdmRiMDA2Lm1vYmlsaXR5aG9y\n" +
                "aXpvbnMuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtgUBxsMn\n" +
                "pWPRpFcmBDhR76kL2X1s4oj3ab367kS93mKlp0ILol3a5VoP98rEbiNITdLa/Guc\n" +
                "mBrOdJo8YYLv+QRM01wSncbk3Y9Bb6WdZoFQbBH16bFC2CGB2bX9IuyKpaOyzoVH\n" +
                "WZdQcAb402Rw9i9z/o15yoCRFVm9IHU4Ji/GQYmPJ5E6ZApedv3aoFGTIppxSNiH\n" +
                "gFsIX5sSEbsfrTHOWFPWDDTyM0QeQNzxAloWtN4fp6G/EjLQ5Y3wXEKYMgazEstB\n" +
                "hS0UYIHRV9M+2xXAw+doO7T9WJ/VLjnN4VWOgRqSzmDb5Z/koIbEpdFxbluulVqQ\n" +
                "249GowQQ/Kmj4wIDAQABo4ICfzCCAnswHwYDVR0jBBgwFoAUG6MyupX4RzVy1Dpc\n" +
                "X+Aa4ktYKuwwHQYDVR0OBBYEFOzp+EflyoAXm5YokYIM31lbfwXHMH4GCCsGAQUF\n" +
                "BwEBBHIwcDA+BggrBgEFBQcwAoYyaHR0cDovL2NybC5uaXQuZGlzYS5taWwvc2ln\n" +
                "bi9ET0RPQU5ETUlEU1dDQV8zOC5jZXIwLgYIKwYBBQUHMAGGImh0dHA6Ly9vY3Nw\n" +
                "Lm5zbjAucmN2cy5uaXQuZGlzYS5taWwwDgYDVR0PAQH/BAQDAgWgMEIGA1UdHwQ7\n" +
                "MDkwN6A1oDOGMWh0dHA6Ly9jcmwubml0LmRpc2EubWlsL2NybC9ET0RPQU5ETUlE\n" +
                "U1dDQV8zOC5jcmwwggEiBgNVHREEggEZMIIBFYIfZm1tZHZkYjAwNi5tb2JpbGl0\n" +
                "eWhvcml6b25zLmNvbYIkZGlzYS1kZXZpY2UtYXBpLm1vYmlsaXR5aG9yaXpvbnMu\n" +
                "Y29tgiJkaXNhLWFjY2VwdG9yLm1vYmlsaXR5aG9yaXpvbnMuY29tgiFkaXNhLWNv\n" +
                "bnNvbGUubW9iaWxpdHlob3Jpem9ucy5jb22CH2Rpc2EtcGFuZWwubW9iaWxpdHlo\n" +
                "b3Jpem9ucy5jb22CH2Rpc2EtdG9rZW4ubW9iaWxpdHlob3Jpem9ucy5jb22CIWRp\n" +
                "c2EtY29udGVudC5tb2JpbGl0eWhvcml6b25zLmNvbYIgZGlzYS16Y2xvdWQubW9i\n" +
                "aWxpdHlob3Jpem9ucy5jb20wFgYDVR0gBA8wDTALBglghkgBZQIBCycwJwYDVR0l\n" +
                "BCAwHgYIKwYBBQUHAwEGCCsGAQUFBwMCBggrBgEFBQgCAjANBgkqhkiG9w0BAQsF\n" +
                "AAOCAQEAmYgnrFsE+05btjHFnSU89VEiznueXT81j66iHbk6u8sr1+sZ8dJZaM8M\n" +
                "M1H0YJsjOljvKnMyfsYPxOxZ7lOQCadd/StSaJ4onGSVjPGnk1kINPOFUMgA4Xo/\n" +
                "1WX4Uo149SipA6KnY8VijgR0NCynumFcZAMzHDuVTOS+LZNX5YmgNIonY3iaftqu\n" +
                "97kkxfKk33q5DMFji6BVqzmBPytdppIgFSmr8MzOr/6a4UpV8LSLqYh+sd4T7WIW\n" +
                "SPkPqfsLysOhRkiTNDYUvL9VpKWsFVy1ZwJTWNaTf9A+PyzmL5nQV0qL/+hUlm3P\n" +
                "Y/f49n5DpHYoBDuJFw56ZU2Pf1qVrw==\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIGKDCCBRCgAwIBAgISA0It8WTPKxUAfPwllC9eZXTLMA0GCSqGSIb3DQEBCwUA\n" +
                "MEoxCzAJBgNVBAYTAlVTMRYwFAYDVQQKEw1MZXQncyBFbmNyeXB0MSMwIQYDVQQD\n" +
                "ExpMZXQncyBFbmNyeXB0IEF1dGhvcml0eSBYMzAeFw0xODA3MTQwNzU5MjRaFw0x\n" +
                "ODEwMTIwNzU5MjRaMCkxJzAlBgNVBAMTHnpjbG91ZC56aW1wOC5jZHRzYXVzdHJh\n" +
                "bGlhLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANOOzyiDIq6f\n" +
                "rp1wson68CXEui+SRXEJPc6E8xEC9BsOqnuXXQmX61p3OJjzbd1Ar7sunkCZ2Cr3\n" +
                "eKCv3U6jZoD0YqV4RNePC56fjwPOVvawdOEDah3QAtvvm6ALzcYYfTJSgHJ+UxQw\n" +
                "wSD5Bnr9yVgecHHDKhyQWEWp7k7CdP3lt/ih0gCESeAObkzpnT/2QBQ0cnGJG72I\n" +
                "csY+9mmyOc0tJtos0xrHcnyzH74UOcxz20Xz5vwnL5fK7iF7mQZIzhgLqsW6qcrK\n" +
                "eAMOZviC1ScvrniHaYUNSA50leMXwr0IetomDfdhc61MYU4LUPU/jyS2L8Ory602\n" +
                "dMh9ONlPTHkCAwEAAaOCAycwggMjMA4GA1UdDwEB/wQEAwIFoDAdBgNVHSUEFjAU\n" +
                "BggrBgEFBQcDAQYIKwYBBQUHAwIwDAYDVR0TAQH/BAIwADAdBgNVHQ4EFgQUde3y\n" +
                "6qFn6sGlVdrxc+fHKQs7KMkwHwYDVR0jBBgwFoAUqEpqYwR93brm0Tm3pkVl7/Oo\n" +
                "7KEwbwYIKwYBBQUHAQEEYzBhMC4GCCsGAQUFBzABhiJodHRwOi8vb2NzcC5pbnQt\n" +
                "eDMubGV0c2VuY3J5cHQub3JnMC8GCCsGAQUFBzAChiNodHRwOi8vY2VydC5pbnQt\n" +
                "eDMubGV0c2VuY3J5cHQub3JnLzApBgNVHREEIjAggh56Y2xvdWQuemltcDguY2R0\n" +
                "c2F1c3RyYWxpYS5jb20wgf4GA1UdIASB9jCB8zAIBgZngQwBAgEwgeYGCysGAQQB\n" +
                "gt8TAQEBMIHWMCYGCCsGAQUFBwIBFhpodHRwOi8vY3BzLmxldHNlbmNyeXB0Lm9y\n" +
                "ZzCBqwYIKwYBBQUHAgIwgZ4MgZtUaGlzIENlcnRpZmljYXRlIG1heSBvbmx5IGJl\n" +
                "IHJlbGllZCB1cG9uIGJ5IFJlbHlpbmcgUGFydGllcyBhbmQgb25seSBpbiBhY2Nv\n" +
                "cmRhbmNlIHdpdGggdGhlIENlcnRpZmljYXRlIFBvbGljeSBmb3VuZCBhdCBodHRw\n" +
                "czovL2xldHNlbmNyeXB0Lm9yZy9yZXBvc2l0b3J5LzCCAQUGCisGAQQB1nkCBAIE\n" +
                "gfYEgfMA8QB2ACk8UZZUyDlluqpQ/FgH1Ldvv1h6KXLcpMMM9OVFR/R4AAABZJgE\n" +
                "Hs0AAAQDAEcwRQIgAlLFIXnb+amExIdRyLKPjWzosWTaPFtAtmQL+dEieHMCIQD8\n" +
                "c0P7G7CSsih/L827oteHlS9xfKzzrqcwMp+PNyVhzQB3AFWB1MIWkDYBSuoLm1c8\n" +
                "U/DA5Dh4cCUIFy+jqh0HE9MMAAABZJgEIdMAAAQDAEgwRgIhAOlA1Y0vIGz9X3Hp\n" +
                "pDZ7snPYDAhAZ7UFT7UnxnOWYDVRAiEA9UlJvldt8Kn18mdBz6+CmXOyCwjmvpbK\n" +
                "BbZcYWdDz7owDQYJKoZIhvcNAQELBQADggEBAALuAl/92RX0KY1TDezzpQYrp+NR\n" +
                "6UlopnUQjF67XAH7iekMsdrDB/nA4jshzEEhBMYQLISD+7ZzUnRwd/uijNCx02MQ\n" +
                "bxTIa8JQbjzQaeWI08yN49/VzOEkjcVQZOpUKvybKn35RgPL7+EInx6MaNjLiuD1\n" +
                "1S9IiKeYcTlGqZtSyDXCqUEV2R1RMviuPQur8OVnTapWd2qn5un4/2nH/wKxIiK2\n" +
                "fpTDHhgy3eKGvTHbB2vAVnKChxsCUqT2g4Sz27Zo4uJ5hXQBI338igobdpR1AaOK\n" +
                "pog49o7n5v1LYFpfGmP6LkiNaeH0eE++RLC9tWdoxubXJzMVpg9w94MZ4/I=\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIGLTCCBRWgAwIBAgISA4GYSl54PLwgcRSudfCl8TWqMA0GCSqGSIb3DQEBCwUA\n" +
                "MEoxCzAJBgNVBAYTAlVTMRYwFAYDVQQKEw1MZXQncyBFbmNyeXB0MSMwIQYDVQQD\n" +
                "ExpMZXQncyBFbmNyeXB0IEF1dGhvcml0eSBYMzAeFw0xODA3MTQwODA0NTdaFw0x\n" +
                "ODEwMTIwODA0NTdaMC0xKzApBgNVBAMTImRldmljZS1hcGkuemltcDguY2R0c2F1\n" +
                "c3RyYWxpYS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQD5wQYM\n" +
                "S7tZIMgXg8heTuJdZ3yjAA7liJriBmMnCSAh50Ps8Xd0A+MwmOT/80L6oTsydPao\n" +
                "5bAmrKB5FWrFIFns+L8cKFLEgNMLtoh2fjCuca63OuB+aKLr5oNF/sr2dbEtR25+\n" +
                "F14D8y2s8E+pizByUNBDkl5B3ap2uRHibD9JsbOxGm8IjQ5DfSvPWvTTgshK6saO\n" +
                "tpkGqzFTtvxYEqe1a2lQ7+koc1dWERzSgbXBU3ud57gI2smsDdq6Al9vxEoip8gm\n" +
                "u9XA+6aJeyEYrBjFo/5A+IpZHUEg72B87RboXIZwdxyy/sXTD/aPR4M9iyDYxIOi\n" +
                "09HeVKfadrBy0fY7AgMBAAGjggMoMIIDJDAOBgNVHQ8BAf8EBAMCBaAwHQYDVR0l\n" +
                "BBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMAwGA1UdEwEB/wQCMAAwHQYDVR0OBBYE\n" +
                "FDxr8cyRv1ck0gkJI27QLRL6IRx8MB8GA1UdIwQYMBaAFKhKamMEfd265tE5t6ZF\n" +
                "Ze/zqOyhMG8GCCsGAQUFBwEBBGMwYTAuBggrBgEFBQcwAYYiaHR0cDovL29jc3Au\n" +
                "aW50LXgzLmxldHNlbmNyeXB0Lm9yZzAvBggrBgEFBQcwAoYjaHR0cDovL2NlcnQu\n" +
                "aW50LXgzLmxldHNlbmNyeXB0Lm9yZy8wLQYDVR0RBCYwJIIiZGV2aWNlLWFwaS56\n" +
                "aW1wOC5jZHRzYXVzdHJhbGlhLmNvbTCB/gYDVR0gBIH2MIHzMAgGBmeBDAECATCB\n" +
                "5gYLKwYBBAGC3xMBAQEwgdYwJgYIKwYBBQUHAgEWGmh0dHA6Ly9jcHMubGV0c2Vu\n" +
                "Y3J5cHQub3JnMIGrBggrBgEFBQcCAjCBngyBm1RoaXMgQ2VydGlmaWNhdGUgbWF5\n" +
                "IG9ubHkgYmUgcmVsaWVkIHVwb24gYnkgUmVseWluZyBQYXJ0aWVzIGFuZCBvbmx5\n" +
                "IGluIGFjY29yZGFuY2Ugd2l0aCB0aGUgQ2VydGlmaWNhdGUgUG9saWN5IGZvdW5k\n" +
                "IGF0IGh0dHBzOi8vbGV0c2VuY3J5cHQub3JnL3JlcG9zaXRvcnkvMIIBAgYKKwYB\n" +
                "BAHWeQIEAgSB8wSB8ADuAHUAVYHUwhaQNgFK6gubVzxT8MDkOHhwJQgXL6OqHQcT\n" +
                "0wwAAAFkmAk1mQAABAMARjBEAiAIaI+F/lBybSaxoI1z7ud2EXgBVfl7/lAcUmMN\n" +
                "5GwxRwIgWgrC+Q04bPzT2H/iEymRS98jUnvvez/fhsqh46KxiRgAdQApPFGWVMg5\n" +
                "ZbqqUPxYB9S3b79Yeily3KTDDPTlRUf0eAAAAWSYCTWGAAAEAwBGMEQCIA7ta8+/\n" +
                "DF2ywPXymmNAnU8eLusPDENW5/HXNImfUiLPAiAFhZ+Muz7r/o/vWro4+EsZD3gd\n" +
                "HVl8Zsj5G5xKJCh63zANBgkqhkiG9w0BAQsFAAOCAQEAX9/e5YsOf2zVgjyD6iRI\n" +
                "JFkyNZpkTtSGMq56OEDz8k6hqynebFyhN/USpkQGl+dyc8xJnXYCZO4HRodgVVnw\n" +
                "i3PAln65kI+OXXy6gIUknOQ+Uqk0yKj3CDvTNnIHlfZW75kT+NCj7a5rqyOlgyJV\n" +
                "pi4oavZKMAxsBNjgEehaTr6ZLTIGR7gV/fQezajXB+o8UEvNmRnRJ3HgIWTKqTiV\n" +
                "24v94yqsw+RDp22B0ZhIQw/3f9QzaQNh1AIJ/kexYCYQ69ns10QC7QehNKkoElc6\n" +
                "cyZCt1Xfl0y2nBENHgUHwUW5nWoSOcpRt1eT9s8sp4o0Ht/62Eg37xG9IQ+DcwoA\n" +
                "Fw==\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIGKzCCBROgAwIBAgISA1uQZAytCVF/7q7JSp4iRtfqMA0GCSqGSIb3DQEBCwUA\n" +
                "MEoxCzAJBgNVBAYTAlVTMRYwFAYDVQQKEw1MZXQncyBFbmNyeXB0MSMwIQYDVQQD\n" +
                "ExpMZXQncyBFbmNyeXB0IEF1dGhvcml0eSBYMzAeFw0xODA3MTQwODA2MDRaFw0x\n" +
                "ODEwMTIwODA2MDRaMCsxKTAnBgNVBAMTIGFjY2VwdG9yLnppbXA4LmNkdHNhdXN0\n" +
                "cmFsaWEuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5A6Jn+j6\n" +
                "xYDg95D84F5L1qAgN7k4xDkVw+FwbBYHgQlBNwP8M4UyUxzXwBAgdAkb+/CR3Az+\n" +
                "ikj23TEyT87MIVjBk+TDBg0p57zlLf9K3YfV1qPDBJ4eI9Q5KPVtfma5zaKgK1wl\n" +
                "XQMC4+S+3AFZ0DI/zVJOSPV6bsxgEDqjLDE7Q1AidltMSFFkDxVK6osRc3P6ciX6\n" +
                "5Z0IqWo9Ng01FcpPFCdvcvrRiKl142ie9YYv1yti1srm+o6J0WvS7DWQMzYqty82\n" +
                "wkNgvn1QU4JFVMqb+SZV07fAUKAyIa4bDxue+fdlRGmLQQqxguRqtz9Mh9eNEN16\n" +
                "rZBTCNDFtzi/DQIDAQABo4IDKDCCAyQwDgYDVR0PAQH/BAQDAgWgMB0GA1UdJQQW\n" +
                "MBQGCCsGAQUFBwMBBggrBgEFBQcDAjAMBgNVHRMBAf8EAjAAMB0GA1UdDgQWBBRq\n" +
                "RtrMXntK54ptfUo95kOny5DkuTAfBgNVHSMEGDAWgBSoSmpjBH3duubRObemRWXv\n" +
                "86jsoTBvBggrBgEFBQcBAQRjMGEwLgYIKwYBBQUHMAGGImh0dHA6Ly9vY3NwLmlu\n" +
                "dC14My5sZXRzZW5jcnlwdC5vcmcwLwYIKwYBBQUHMAKGI2h0dHA6Ly9jZXJ0Lmlu\n" +
                "dC14My5sZXRzZW5jcnlwdC5vcmcvMCsGA1UdEQQkMCKCIGFjY2VwdG9yLnppbXA4\n" +
                "LmNkdHNhdXN0cmFsaWEuY29tMIH+BgNVHSAEgfYwgfMwCAYGZ4EMAQIBMIHmBgsr\n" +
                "BgEEAYLfEwEBATCB1jAmBggrBgEFBQcCARYaaHR0cDovL2Nwcy5sZXRzZW5jcnlw\n" +
                "dC5vcmcwgasGCCsGAQUFBwICMIGeDIGbVGhpcyBDZXJ0aWZpY2F0ZSBtYXkgb25s\n" +
                "eSBiZSByZWxpZWQgdXBvbiBieSBSZWx5aW5nIFBhcnRpZXMgYW5kIG9ubHkgaW4g\n" +
                "YWNjb3JkYW5jZSB3aXRoIHRoZSBDZXJ0aWZpY2F0ZSBQb2xpY3kgZm91bmQgYXQg\n" +
                "aHR0cHM6Ly9sZXRzZW5jcnlwdC5vcmcvcmVwb3NpdG9yeS8wggEEBgorBgEEAdZ5\n" +
                "AgQCBIH1BIHyAPAAdQApPFGWVMg5ZbqqUPxYB9S3b79Yeily3KTDDPTlRUf0eAAA\n" +
                "AWSYCjjOAAAEAwBGMEQCIDf7jlUWoQSVT04HtDmN5k0ERL2gJAu+zGVXp7dcEtLn\n" +
                "AiBXJ3eVfhfEtZG6VGhwL1HW63L+T4W4jeRN2DuBAiwWcAB3ANt0r+7LKeyx/so+\n" +
                "cW0s5bmquzb3hHGDx12dTze2H79kAAABZJgKPKsAAAQDAEgwRgIhALS/DGSClTcl\n" +
                "3Cn04729lUsLz/xv+oMdMKv4U06dIL3gAiEA8c4PdYqNoVyEEgrQHYeNReLyRNXR\n" +
                "93r62y5Pn6FwCS0wDQYJKoZIhvcNAQELBQADggEBAFP9y7uEb6SPhbBCprEXHXJw\n" +
                "aoPtZ14wTQGCC5ZgFLBfxRxL/T9ybBVnNe3z4Gf04AAO+tSC8p7up7KWl5HLzE1E\n" +
                "uTGEiaAh4jdxcXM3A6/AGIO1EB3sDfarLr+yoS/3TJwNNp1U1kOoyw9w8XdRlKcy\n" +
                "FadHkf/Q0XTcjjtp4puHp3U7yiDHihVqaRsSkisIymBE/Tu7eCN577Mif2ihl/cg\n" +
                "NkMtAgn5EWRYnj5hToXXYFWLixuk6Ql1CymSjjiRHjihD32RUC4xvxVvTI3ONwIk\n" +
                "1os+BYgCq6ueCzk63yzH58xGWwCNdysJ7JaPArbxvYJbcVxRfJPD9Wh7Q0GvOAY=\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIJlTCCCH2gAwIBAgIQKUtbuqwMYAYAAAAAVM8ECzANBgkqhkiG9w0BAQsFADCB\n" +
                "ujELMAkGA1UEBhMCVVMxFjAUBgNVBAoTDUVudHJ1c3QsIEluYy4xKDAmBgNVBAsT\n" +
                "H1NlZSB3d3cuZW50cnVzdC5uZXQvbGVnYWwtdGVybXMxOTA3BgNVBAsTMChjKSAy\n" +
                "MDE0IEVudHJ1c3QsIEluYy4gLSBmb3IgYXV0aG9yaXplZCB1c2Ugb25seTEuMCwG\n" +
                "A1UEAxMlRW50cnVzdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSAtIEwxTTAeFw0x\n" +
                "ODA5MjcyMTQ1MTFaFw0yMDA5MzAyMjE1MDhaMIHoMQswCQYDVQQGEwJBVTElMCMG\n" +
                "A1UECBMcQXVzdHJhbGlhbiBDYXBpdGFsIFRlcnJpdG9yeTEPMA0GA1UEBxMGQmFy\n" +
                "dG9uMRMwEQYLKwYBBAGCNzwCAQMTAkFVMTcwNQYDVQQKEy5ERkFUIChEZXBhcnRt\n" +
                "ZW50IG9mIEZvcmVpZ24gQWZmYWlycyBhbmQgVHJhZGUpMRowGAYDVQQPExFHb3Zl\n" +
                "cm5tZW50IEVudGl0eTEXMBUGA1UEBRMONDcgMDY1IDYzNCA1MjUxHjAcBgNVBAMT\n" +
                "FXFpLm1vYmlsZS5kZmF0Lmdvdi5hdTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCC\n" +
                "AgoCggIBAJaPs5fo0kCeIxYoHgjjg4anhC0RpuiMmifS+oXHusGBL0goMQ7tE/PK\n" +
                "05q4/DVqB7+CxoQ22mmkXza/giRmv2iO+qUvpnp0J5VH5jIZCXR/6MKTpXckmWfS\n" +
                "rPzPVoGrzod/ZiilwDMVIst/iYfChvoY4G1CWFfjyBFciB775k4n5L0vP/KHVBQN\n" +
                "/Hii7uKgh9ITnAQ0qCTcu6BdfilCeQP68HkMaWwJwSHkV8j928cUUyC+/AoXOi9N\n" +
                "FqdYdLXxJJgOaNPnn26ytFKxbHP9nzP5kNUiBBf3y7e9t1IsoxZS4d+hjcUAC86R\n" +
                "XWXwoH42mvpsI4wgykG6o91BtEXGS8Z+72jiJsHQUgZ23xdxjd491vaNsqTBUuLY\n" +
                "RMK2kk/W2eIuRS54j/QxBAOIIVpkXpe3isi/s2kzvA+9mXJine34hRBflKVt+R61\n" +
                "O564JFqGIpCtCo7TWU/PkOBR9Jw+SkOUwrdjsUV+qHyLFb59gmIq7mQrRHdmEz+h\n" +
                "cslKiARGI6FSpyY1x4CZgF52YwWXWU7z7G7pb5/Yk5pzNdEUHnp30Up49Af2cEAm\n" +
                "m+kSl0zBWg0f7Zp/JwsWaWhcvXJqbylJKNLCcDAN8ZIfI71xZ3CJ5DiH4wPoA4lz\n" +
                "ErLYdsUi1EGyMRzhyqxYntcefXuZSUMdPjuQGeYeJJkAHZSUmYljAgMBAAGjggRl\n" +
                "MIIEYTCB/wYDVR0RBIH3MIH0ghVxaS5tb2JpbGUuZGZhdC5nb3YuYXWCGXpjbG91\n" +
                "ZC5tb2JpbGUuZGZhdC5nb3YuYXWCG2FjY2VwdG9yLm1vYmlsZS5kZmF0Lmdvdi5h\n" +
                "dYIdZGV2aWNlLWFwaS5tb2JpbGUuZGZhdC5nb3YuYXWCGHRva2VuLm1vYmlsZS5k\n" +
                "ZmF0Lmdvdi5hdYIYb2F1dGgubW9iaWxlLmRmYXQuZ292LmF1ghpjb25zb2xlLm1v\n" +
                "YmlsZS5kZmF0Lmdvdi5hdYIaY29udGVudC5tb2JpbGUuZGZhdC5nb3YuYXWCGHBh\n" +
                "bmVsLm1vYmlsZS5kZmF0Lmdvdi5hdTCCAfYGCisGAQQB1nkCBAIEggHmBIIB4gHg\n" +
                "AHcAh3W/51l8+IxDmV+9827/Vo1HVjb/SrVgwbTq/16ggw8AAAFmHRmklwAABAMA\n" +
                "SDBGAiEAsgBq9JfcJb7XPxVhlrtmsGeggdc6vfAb+9stFU+EStsCIQCr19DFrjoI\n" +
                "ZGM3N/L8B0QpZiHZJzOqbSO2P3+/T+U+BAB2AFYUBpov18Ls0/XhvUSyPsdGdrm8\n" +
                "mRFcwO+UmFXWidDdAAABZh0ZpM8AAAQDAEcwRQIhAJ2tNBIjhOi7fr5d91BhFfj+\n" +
                "2YqFx1TGx5rdIT3ieVjuAiAHGJv1aNrt70og+BnnoCuagHVCj/CxcVd5yMVFPfP3\n" +
                "uwB2AKS5CZC0GFgUh7sTosxncAo8NZgE+RvfuON3zQ7IDdwQAAABZh0ZpOUAAAQD\n" +
                "AEcwRQIgNKl95Ye0Oet5krg6u8bpSQZh1qjBSrHrpH/Aggiy2hUCIQDbZEPsGt1S\n" +
                "X/N+QxZAi37VIqc8Gkvf0j0Rkxol3UpRKAB1ALvZ37wfinG1k5Qjl6qSe0c4V5UK\n" +
                "q1LoGpCWZDaOHtGFAAABZh0ZpOgAAAQDAEYwRAIgT16RNqyYATC0J7sTK7iao5sH\n" +
                "Ch7Wgiad0yDx6Qer8/cCIBsyDWJz9NCpulVaoNYpWTVTlSKqsdvRRpGExryGxXzH\n" +
                "MA4GA1UdDwEB/wQEAwIFoDAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIw\n" +
                "aAYIKwYBBQUHAQEEXDBaMCMGCCsGAQUFBzABhhdodHRwOi8vb2NzcC5lbnRydXN0\n" +
                "Lm5ldDAzBggrBgEFBQcwAoYnaHR0cDovL2FpYS5lbnRydXN0Lm5ldC9sMW0tY2hh\n" +
                "aW4yNTYuY2VyMDMGA1UdHwQsMCowKKAmoCSGImh0dHA6Ly9jcmwuZW50cnVzdC5u\n" +
                "ZXQvbGV2ZWwxbS5jcmwwSgYDVR0gBEMwQTA2BgpghkgBhvpsCgECMCgwJgYIKwYB\n" +
                "BQUHAgEWGmh0dHA6Ly93d3cuZW50cnVzdC5uZXQvcnBhMAcGBWeBDAEBMB8GA1Ud\n" +
                "IwQYMBaAFMP30LUqMK2vDZEhcDlU3byJcMc6MB0GA1UdDgQWBBQlUDpg5s6qqC+A\n" +
                "e5q4nXZIPxycNjAJBgNVHRMEAjAAMA0GCSqGSIb3DQEBCwUAA4IBAQCMYPtcua2O\n" +
                "r/gRwPD2gtltFWdGYsMalVWqtLmu8bG20pw4ACEB/KxMIUY4icfe+LgJU9RezKHG\n" +
                "ta/xZ+uTR/94vaKRtp00RID+Vkzs+IUwhoqa1hA1gP4NkhAcqJsLkUVytpEJyDim\n" +
                "dqd+xKPMmj0Dx/tKVP1L+oVFzRtdiMq3udiKmXAGVsyhJBoJjiHSjrO6eLV7zKka\n" +
                "t1QByq0kCxQtf/cUH2l3warK3TxuX3FCGjfC9wvpULsz8aJ5pbDx4pKASRGSnkoz\n" +
                "T480gWt0+K0Ug6Jv0H1NaGCoCKZAvO3+1gPYKqID3HmG5UeotOCGXl0frB0uyQCr\n" +
                "AuYBZbnogUk+\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIJozCCCIugAwIBAgIQLh6l5mfVXCQAAAAAVM8EDjANBgkqhkiG9w0BAQsFADCB\n" +
                "ujELMAkGA1UEBhMCVVMxFjAUBgNVBAoTDUVudHJ1c3QsIEluYy4xKDAmBgNVBAsT\n" +
                "H1NlZSB3d3cuZW50cnVzdC5uZXQvbGVnYWwtdGVybXMxOTA3BgNVBAsTMChjKSAy\n" +
                "MDE0IEVudHJ1c3QsIEluYy4gLSBmb3IgYXV0aG9yaXplZCB1c2Ugb25seTEuMCwG\n" +
                "A1UEAxMlRW50cnVzdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSAtIEwxTTAeFw0x\n" +
                "ODA5MjcyMTUxNThaFw0yMDA5MzAyMjIxNTRaMIHpMQswCQYDVQQGEwJBVTElMCMG\n" +
                "A1UECBMcQXVzdHJhbGlhbiBDYXBpdGFsIFRlcnJpdG9yeTEPMA0GA1UEBxMGQmFy\n" +
                "dG9uMRMwEQYLKwYBBAGCNzwCAQMTAkFVMTcwNQYDVQQKEy5ERkFUIChEZXBhcnRt\n" +
                "ZW50IG9mIEZvcmVpZ24gQWZmYWlycyBhbmQgVHJhZGUpMRowGAYDVQQPExFHb3Zl\n" +
                "cm5tZW50IEVudGl0eTEXMBUGA1UEBRMONDcgMDY1IDYzNCA1MjUxHzAdBgNVBAMT\n" +
                "FnFpLm1vYmlsZXAuZGZhdC5nb3YuYXUwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAw\n" +
                "ggIKAoICAQDND8II1HG/sOGA96nnlJZP4W6KO25B23/KCKB5pKfpqZKh82H4e5Rb\n" +
                "3hCcqfht14/5VD8WR/4Eo7znEjWZ3Z36F4b80RQQhvhtcBcS/nsIn4wqOCu/kIjQ\n" +
                "BYSbzcf+oec09xI5/0j8/+rSrt+KeE6Mz3I4qMOncstOI3AniAp3qNuW056B3Xl2\n" +
                "oB6T6jItGDAJVN0ihpjaaxFhZKYE/QJxT4NRg6YZAvaz8qyPY4Q1T8X9F1ik80Q/\n" +
                "5FDgOGoSXWOr0rDJPjk3pFdb7GRGegzMqaA4/7b3GliN1nimlXyy2ZNtXgL+MG8E\n" +
                "S52aGOYiMVcoYCY2qvd36G0v0p3t4ToHM9ZEibor9lFTdRlaLXbyWZSRNBscV7jb\n" +
                "y1jYKEqtCWSQv7axF8548h2qf41eDY/LezSPIYZb71PGSkko/onbDcOFWNencw77\n" +
                "wvNYzNZzPKONV1eV1m0ts8xfxfyZncIefwWINq24GlypsZKXm2BEDgCtHDvXkCmc\n" +
                "VrGRUUyk8kaSeSDMeDNweSQ+IJR+iLZ9RMo3dubULO23nNTXiuT8+hK23RIY4i2j\n" +
                "6AKyc9tlIWS2MCQQiJ+VHig+/r77AtA3id5r5JyeAk9f/EyFqxFKThk2yYpgfJ5U\n" +
                "cMRylsmtY/zc+JRBCu/8lLwl/F8ciRmXjj5H4bWGsLQvl3oWjcJvgQIDAQABo4IE\n" +
                "cjCCBG4wggEJBgNVHREEggEAMIH9ghZxaS5tb2JpbGVwLmRmYXQuZ292LmF1ghp6\n" +
                "Y2xvdWQubW9iaWxlcC5kZmF0Lmdvdi5hdYIcYWNjZXB0b3IubW9iaWxlcC5kZmF0\n" +
                "Lmdvdi5hdYIeZGV2aWNlLWFwaS5tb2JpbGVwLmRmYXQuZ292LmF1ghl0b2tlbi5t\n" +
                "b2JpbGVwLmRmYXQuZ292LmF1ghlvYXV0aC5tb2JpbGVwLmRmYXQuZ292LmF1ghtj\n" +
                "b25zb2xlLm1vYmlsZXAuZGZhdC5nb3YuYXWCG2NvbnRlbnQubW9iaWxlcC5kZmF0\n" +
                "Lmdvdi5hdYIZcGFuZWwubW9iaWxlcC5kZmF0Lmdvdi5hdTCCAfgGCisGAQQB1nkC\n" +
                "BAIEggHoBIIB5AHiAHcAh3W/51l8+IxDmV+9827/Vo1HVjb/SrVgwbTq/16ggw8A\n" +
                "AAFmHR/ZPgAABAMASDBGAiEA4KyYZ2WWc4wMT3ZY5nF3c4W4OgypCCxCEmKMqhOc\n" +
                "49gCIQDZB1epVF4QEet5yG6hTkxRCwmvQDaIvJBzV4W+etgkRAB2AFWB1MIWkDYB\n" +
                "SuoLm1c8U/DA5Dh4cCUIFy+jqh0HE9MMAAABZh0f2VsAAAQDAEcwRQIgHyouEjPN\n" +
                "MN/MyGnlRC+ia4dtCyCzGMBU3LbZvPjy0c4CIQDBZgDBWSujjCdJyrYv+5IWnIHS\n" +
                "2gCXFac/Oa+sYt/blAB3AFYUBpov18Ls0/XhvUSyPsdGdrm8mRFcwO+UmFXWidDd\n" +
                "AAABZh0f2WMAAAQDAEgwRgIhAImjfkqTiMds68cF4At4Bvf92HMiGm1acZPX0J5F\n" +
                "94J/AiEAxs39yDPXPpk+zDqXJq9vEywW2M/LcqZuzDkNHrigzVYAdgC72d+8H4px\n" +
                "tZOUI5eqkntHOFeVCqtS6BqQlmQ2jh7RhQAAAWYdH9ljAAAEAwBHMEUCIQDm+bPP\n" +
                "F/w3Z4O3YKJyQCP+9pxCCmEbX1vRhwHS7cF7VAIgbbSGxnBRMvdnEFfoj3z4mV4+\n" +
                "YlxFAqvl9I437umCdr0wDgYDVR0PAQH/BAQDAgWgMB0GA1UdJQQWMBQGCCsGAQUF\n" +
                "BwMBBggrBgEFBQcDAjBoBggrBgEFBQcBAQRcMFowIwYIKwYBBQUHMAGGF2h0dHA6\n" +
                "Ly9vY3NwLmVudHJ1c3QubmV0MDMGCCsGAQUFBzAChidodHRwOi8vYWlhLmVudHJ1\n" +
                "c3QubmV0L2wxbS1jaGFpbjI1Ni5jZXIwMwYDVR0fBCwwKjAooCagJIYiaHR0cDov\n" +
                "L2NybC5lbnRydXN0Lm5ldC9sZXZlbDFtLmNybDBKBgNVHSAEQzBBMDYGCmCGSAGG\n" +
                "+mwKAQIwKDAmBggrBgEFBQcCARYaaHR0cDovL3d3dy5lbnRydXN0Lm5ldC9ycGEw\n" +
                "BwYFZ4EMAQEwHwYDVR0jBBgwFoAUw/fQtSowra8NkSFwOVTdvIlwxzowHQYDVR0O\n" +
                "BBYEFOeIA6pU+/0cEyBkIbCqwvp2PbCeMAkGA1UdEwQCMAAwDQYJKoZIhvcNAQEL\n" +
                "BQADggEBAMQrN253UrSTc8ljPwZ/z/WHJyxEg3yv4gdrzpvhNryfp9AjBW0AillS\n" +
                "fHkidcW7xThqTvJkyT3QdlqqT+/VLP+uo1Kncl1GIgvoAyaU+aFU8qvTq6tcb4Cw\n" +
                "r+nhkxBFXSslFfd1tAggXokIIYIX0Z3QKgO94raVP84aZUYP1p5DtaNmb9sYJLUT\n" +
                "5HUtq6c/C4TUJdGMeW6bjV/xCXNp85Kc9ghwIgkr6dwQpeJTMNI1alNvFC5Ayx6b\n" +
                "HW7eMsS7mLvA77nS11ajWiveT0sDOTiQXWrFRB/HjUenUiwstBdz+Ysyi+hNRgLO\n" +
                "yYoGEcBMmlug9VjnfYjSDlqHafSO5Sg=\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIF7zCCA9egAwIBAgIRAK7/wlnFDcFqVcW8/s2KH2YwDQYJKoZIhvcNAQEMBQAw\n" +
                "gYgxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpOZXcgSmVyc2V5MRQwEgYDVQQHEwtK\n" +
                "ZXJzZXkgQ2l0eTEeMBwGA1UEChMVVGhlIFVTRVJUUlVTVCBOZXR3b3JrMS4wLAYD\n" +
                "VQQDEyVVU0VSVHJ1c3QgUlNBIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTE0\n" +
                "MTAyNzAwMDAwMFoXDTI0MTAyNjIzNTk1OVowZDELMAkGA1UEBhMCVVMxCzAJBgNV\n" +
                "BAgTAkNBMRQwEgYDVQQHEwtTYW50YSBDbGFyYTEVMBMGA1UEChMMTWNBZmVlLCBJ\n" +
                "bmMuMRswGQYDVQQDExJNY0FmZWUgT1YgU1NMIENBIDIwggEiMA0GCSqGSIb3DQEB\n" +
                "AQUAA4IBDwAwggEKAoIBAQDA00doqWgFgNDPHhzzMChcUf//pSjGE0eUpq1webf5\n" +
                "v1vVyw+PMTgQiFTbEVrFDUqymQ6pO1+gT8xQKcstluQhbRnS7D1bARcnnWPpGHTG\n" +
                "eBvHjpkQNTs+r3OiBrEVAQGyyTR6yhsiKxGpVEn/uCaNkkSuvFNwEVgMA3G5qFU2\n" +
                "n3RmzfCacWEHvf5tJYdxaPmIUx8afU+FQ8DaenwlkKttfXngP7i/ds2cv0YFlyHs\n" +
                "93pxX46fnra6ZZeCTre+umq6JnhETi03NuyPyY+qPWmKTbIf8UssKyojiHFAYRtg\n" +
                "wmiNM3q5VY9mPx1wmzir1BOdbHySbitGCloo93DOxYLhAgMBAAGjggF1MIIBcTAf\n" +
                "BgNVHSMEGDAWgBRTeb9aqitKz1SA4dibwJ3ysgNmyzAdBgNVHQ4EFgQU0E4ixT1h\n" +
                "cgq7J7SSNre6lZ8nMZwwDgYDVR0PAQH/BAQDAgGGMBIGA1UdEwEB/wQIMAYBAf8C\n" +
                "AQAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMCIGA1UdIAQbMBkwDQYL\n" +
                "KwYBBAGyMQECAiswCAYGZ4EMAQICMFAGA1UdHwRJMEcwRaBDoEGGP2h0dHA6Ly9j\n" +
                "cmwudXNlcnRydXN0LmNvbS9VU0VSVHJ1c3RSU0FDZXJ0aWZpY2F0aW9uQXV0aG9y\n" +
                "aXR5LmNybDB2BggrBgEFBQcBAQRqMGgwPwYIKwYBBQUHMAKGM2h0dHA6Ly9jcnQu\n" +
                "dXNlcnRydXN0LmNvbS9VU0VSVHJ1c3RSU0FBZGRUcnVzdENBLmNydDAlBggrBgEF\n" +
                "BQcwAYYZaHR0cDovL29jc3AudXNlcnRydXN0LmNvbTANBgkqhkiG9w0BAQwFAAOC\n" +
                "AgEAQfitIB2OQNHI9zyvxOrokB8yiGw2OqVhLX+kqSjHU4pXGIcpwONn+J5qShOr\n" +
                "pXJe2WLdp9S7U8nr3GvjuF/w+43arNYSiYys6j665sFkZRBV8/7smq2e+aAHK+Lw\n" +
                "AMIN0KXly2ilgV7AD9Ck5vMJBwe2f/vA5spFSDc74uPzL8NCT6f9FxJkMS1pGPTR\n" +
                "Oz+tCpiASck+OSTRdG2EbZw5ho+4iT+rv5SFQghPw2XpCwyA6giiPZBBABw8PBj2\n" +
                "MthbQBDP4AO4oVFg9tHealvpYBYcgUa+lN9OI8/GofXwH5FqMvXo5kL++2TzjBtt\n" +
                "LnJglcladdmOsUV0lfyqdj1mVoPWG+fpYjx+YJEfkykIk5dXkLKRh1spGj9GCmBx\n" +
                "DsywNiKCOWFaUO1kKTG//X5iCUVYBGiQhBnllqC6rsVRD50X+Zun8cRkzvKuGUO2\n" +
                "MbQwpFRif8kmzp6DikZ2iaADnORVx2DXaqkCFECxPSN7rYjAIwK6EZtS6sY2N198\n" +
                "PX9kOPeK79z1FZ10svRGFcrN231y29ejZH6utvJexqLrLjntE/G7hc8y6hcXTuLB\n" +
                "gn5V32VuPFpdiMK3evnLFrot4dKDMe6bM22YdvXctNPTsmnERIxFQd1YTnq9qnHB\n" +
                "BVZDj7BNt3tJWdGqP9iBBQUqaFofl7H1zwmFVCXV76ngqDE=\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIE5jCCA86gAwIBAgIQD4p2qYG4+RxrTb25Gd0KOjANBgkqhkiG9w0BAQsFADBe\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
                "d3cuZGlnaWNlcnQuY29tMR0wGwYDVQQDExRHZW9UcnVzdCBSU0EgQ0EgMjAxODAe\n" +
                "Fw0xODAxMjQwMDAwMDBaFw0yMDEyMDYxMjAwMDBaMFYxCzAJBgNVBAYTAktSMRgw\n" +
                "FgYDVQQHEw9ZZW9uZ2RldW5ncG8tZ3UxFzAVBgNVBAoTDkxHIENOUyBDby4sTHRk\n" +
                "MRQwEgYDVQQDDAsqLmxnY25zLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCC\n" +
                "AQoCggEBAKlscLxuWk5nGH1ninagRkXFMeA8U852qB+hcNYDERbe5x9/A21o514J\n" +
                "Mg+c/7vQPVtbjm1+4CPDVNPSx997OIqmqw0f7C7qNwc3EU5c1KEnFT5QqFEcpvoX\n" +
                "pMH0gohu+OJIsSLeQBVBdpInI9wZd+/9vLVjKVRi3Q18ohvOsRAdD8v9s9rN392l\n" +
                "ajJ9pLctmRbzp3ML+Ne6sLd64gKK3+Ko8ysHfzLkvEVVh3WAVWVJxx+Zqw4Op1Xx\n" +
                "ByRO8yQu9fRlgQPLMeAdirV+u6ENG5Fo/DYNkELtQEXvmr9y0EPKCGcqW+zJhBbK\n" +
                "0gFeghHp3x5lzn3QYXikhM/qjIPHAT0CAwEAAaOCAaYwggGiMB8GA1UdIwQYMBaA\n" +
                "FJBY/7CcdahRVHex7fKjQxY4nmzFMB0GA1UdDgQWBBRKSYlk45TpswZOdy1WLerU\n" +
                "JdbjIDAhBgNVHREEGjAYggsqLmxnY25zLmNvbYIJbGdjbnMuY29tMA4GA1UdDwEB\n" +
                "/wQEAwIFoDAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwPgYDVR0fBDcw\n" +
                "NTAzoDGgL4YtaHR0cDovL2NkcC5nZW90cnVzdC5jb20vR2VvVHJ1c3RSU0FDQTIw\n" +
                "MTguY3JsMEwGA1UdIARFMEMwNwYJYIZIAYb9bAEBMCowKAYIKwYBBQUHAgEWHGh0\n" +
                "dHBzOi8vd3d3LmRpZ2ljZXJ0LmNvbS9DUFMwCAYGZ4EMAQICMHUGCCsGAQUFBwEB\n" +
                "BGkwZzAmBggrBgEFBQcwAYYaaHR0cDovL3N0YXR1cy5nZW90cnVzdC5jb20wPQYI\n" +
                "KwYBBQUHMAKGMWh0dHA6Ly9jYWNlcnRzLmdlb3RydXN0LmNvbS9HZW9UcnVzdFJT\n" +
                "QUNBMjAxOC5jcnQwCQYDVR0TBAIwADANBgkqhkiG9w0BAQsFAAOCAQEAktaliJhz\n" +
                "jlLru25j3Toqj8i24etjYBHxx1BxpR7zH3n1udDUJRPWCuADGB9DmOXLj52emfzU\n" +
                "MJghqlY3jiJLKDeUajhHF7INMNWgIHP+KterJxuQ6/v/o6vs1pIEqrl1EgmOB6s5\n" +
                "BoWnb8u3wQ7EC8kikv5bsDcNH1dmZqGUSnbx9xLC8jkDmElEJIfsb95gfEcm/zWe\n" +
                "vbzNJMsN+cJXH6vyrG7hiRFOd/EyAZIrmLJMVKqrLtz1TxaeyGZ4bJO101VN5CAs\n" +
                "GCTnEvnYmquG45BEIAtK4JgkUdIhom/yA2HT5xUnDJc6MnAQBgph3OgVxABYoyrR\n" +
                "z0Ke5RCkePRWJw==\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIHijCCBnKgAwIBAgITQwAAEIyAprmstrH4agAAAAAQjDANBgkqhkiG9w0BAQsF\n" +
                "ADCBkDESMBAGCgmSJomT8ixkARkWAnRyMRMwEQYKCZImiZPyLGQBGRYDY29tMRcw\n" +
                "FQYKCZImiZPyLGQBGRYHZ2FyYW50aTESMBAGCgmSJomT8ixkARkWAmZ3MTgwNgYD\n" +
                "VQQDEy9UVVJLSVlFIEdBUkFOVEkgQkFOS0FTSSBJTlRFUk5BTCBFTlRFUlBSSVNF\n" +
                "IENBMTAeFw0yMDAxMjIxMDUyMDFaFw0yMjA0MjQxMDUyMDFaMIGcMQswCQYDVQQG\n" +
                "EwJUUjERMA8GA1UECBMISXN0YW5idWwxETAPBgNVBAcTCElzdGFuYnVsMSUwIwYD\n" +
                "VQQKExxUdXJraXllIEdhcmFudGkgQmFua2FzaSBBLlMuMR0wGwYDVQQLExRCVCBH\n" +
                "dXZlbmxpayBZb25ldGltaTEhMB8GA1UEAxMYbGVhZi10LmZ3LmdhcmFudGkuY29t\n" +
                "LnRyMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyBT1HJcJ32xaxrCf\n" +
                "1jQ/aMGvijaYWzl1hc7dcm4KhSq8aeu+qSherydsmNsMGTctsJpuamvloANlvi76\n" +
                "soL1xIqdcbMlmRgpNdIqIAyO6L967GHNg2+VJQTi7MBLmChkRib8hgxai4w2hON2\n" +
                "mucG0kFUGPKEHKu5oDK7RuxMfjM4iO1y68tg6Q1Xj23oYGNFx7Wjed6YSFCQBZU/\n" +
                "WP6FpmUYFf3WLNtPP4aOod1LS1lotKYxRjS3Ke1QkETHLWbpDzSkflIXiGmfy4+I\n" +
                "dDR7dNqqCdINunC/3nEAlcqh2it8aXXwyArcNVABTo7b1ojU/kGybrPk1RCCEpYF\n" +
                "6tA7PQIDAQABo4IDzTCCA8kwCwYDVR0PBAQDAgWgMBMGA1UdJQQMMAoGCCsGAQUF\n" +
                "BwMBMHgGCSqGSIb3DQEJDwRrMGkwDgYIKoZIhvcNAwICAgCAMA4GCCqGSIb3DQME\n" +
                "AgIAgDALBglghkgBZQMEASowCwYJYIZIAWUDBAEtMAsGCWCGSAFlAwQBAjALBglg\n" +
                "hkgBZQMEAQUwBwYFKw4DAgcwCgYIKoZIhvcNAwcwHQYDVR0OBBYEFJ01yHLVmUyg\n" +
                "b/tnSayZAfzUm1OOMB8GA1UdIwQYMBaAFMWjK7FYSxAhWfr11VWoV/FmC4wnMIIB\n" +
                "NgYDVR0fBIIBLTCCASkwggEloIIBIaCCAR2GgfNsZGFwOi8vL0NOPVRVUktJWUUl\n" +
                "MjBHQVJBTlRJJTIwQkFOS0FTSSUyMElOVEVSTkFMJTIwRU5URVJQUklTRSUyMENB\n" +
                "MSxDTj1QR0FSUEtJRUNBMDEsQ049Q0RQLENOPVB1YmxpYyUyMEtleSUyMFNlcnZp\n" +
                "Y2VzLENOPVNlcnZpY2VzLENOPUNvbmZpZ3VyYXRpb24sREM9ZncsREM9dGVrbm9s\n" +
                "b2ppLERDPWNvbSxEQz10cj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0P2Jhc2U/\n" +
                "b2JqZWN0Q2xhc3M9Y1JMRGlzdHJpYnV0aW9uUG9pbnSGJWh0dHA6Ly9jZXJ0Lmdh\n" +
                "cmFudGkuY29tLnRyL2diZWNhMS5jcmwwggEuBggrBgEFBQcBAQSCASAwggEcMIHm\n" +
                "BggrBgEFBQcwAoaB2WxkYXA6Ly8vQ049VFVSS0lZRSUyMEdBUkFOVEklMjBCQU5L\n" +
                "QVNJJTIwSU5URVJOQUwlMjBFTlRFUlBSSVNFJTIwQ0ExLENOPUFJQSxDTj1QdWJs\n" +
                "aWMlMjBLZXklMjBTZXJ2aWNlcyxDTj1TZXJ2aWNlcyxDTj1Db25maWd1cmF0aW9u\n" +
                "LERDPWZ3LERDPXRla25vbG9qaSxEQz1jb20sREM9dHI/Y0FDZXJ0aWZpY2F0ZT9i\n" +
                "YXNlP29iamVjdENsYXNzPWNlcnRpZmljYXRpb25BdXRob3JpdHkwMQYIKwYBBQUH\n" +
                "MAKGJWh0dHA6Ly9jZXJ0LmdhcmFudGkuY29tLnRyL2diZWNhMS5jcnQwPQYJKwYB\n" +
                "BAGCNxUHBDAwLgYmKwYBBAGCNxUIhO/oeoSH3VCH3Zsog5fTfISCygUtgf3pDYKY\n" +
                "5joCAWQCASQwGwYJKwYBBAGCNxUKBA4wDDAKBggrBgEFBQcDATAjBgNVHREEHDAa\n" +
                "ghhsZWFmLXQuZncuZ2FyYW50aS5jb20udHIwDQYJKoZIhvcNAQELBQADggEBAKxu\n" +
                "Xyt1Q3Z2ub1emUbdORfElDefGgd5/Ayj3aBMgoM8eTJAPdKeDQeGvvhE4GHB4PZr\n" +
                "NMHCFqfz/Md7Xwq8I8ObgPmOhCURA3XEw5mrNFVO224GBT/BX0jl3L+PP1kMMFoq\n" +
                "sOEbGmmwlm3j6Lj8XkDV4xJEAtsOQXnuUAE6QCB4U+lcJIyEH6Pgp8m5YpTUkCD5\n" +
                "CIxw/luFvYPmB/NAXi53IdIsXf/d9ZUJQxc2USuLmIwg9xLx1AEEzfxnes80AXmw\n" +
                "hC/jo8h3x9VMD5jCJkGvLDxlkgDoypsej2OHiblQ0NDmAP8RGmYIaLEnZaiYWlNn\n" +
                "KLINsJYNck4F6V3NTgg=\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIGojCCBYqgAwIBAgIQCyWkrYzl24OL1YexHlyr7DANBgkqhkiG9w0BAQsFADBc\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
                "d3cuZGlnaWNlcnQuY29tMRswGQYDVQQDExJUaGF3dGUgUlNBIENBIDIwMTgwHhcN\n" +
                "MjAwMTIxMDAwMDAwWhcNMjIwMTIwMTIwMDAwWjCBmzELMAkGA1UEBhMCVFIxETAP\n" +
                "BgNVBAgTCGlzdGFuYnVsMREwDwYDVQQHEwhpc3RhbmJ1bDElMCMGA1UEChMcVHVy\n" +
                "a2l5ZSBHYXJhbnRpIEJhbmthc2kgQS5TLjEdMBsGA1UECxMUQlQgR3V2ZW5saWsg\n" +
                "WW9uZXRpbWkxIDAeBgNVBAMTF2xlYWYuZ2FyYW50aWJidmEuY29tLnRyMIIBIjAN\n" +
                "BgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA43x6zjOCHyzMW6e08v45yO+kWNVO\n" +
                "/QnmRIl0jQRtT9JnkjSKC6wk2Hz63tpF9iezNXckSJgWmvI304TkRba/kDBu2cFf\n" +
                "V6uBguxHAmmlDrbVYab9RvBqViMNrq6hF8EW/AiwHyNtA+rmowz4+kdiFwKgGqLj\n" +
                "lmbq+V2MZJO60WBzRBMXt0IfoC7YfEsvxIjsoarM2hHwLlWRr1L4r7gr8nlBfOSN\n" +
                "vaZc7pkpwP3epOu90eP1EsOH/w/yuFLnzQUse5jW4qUhATxVRev8pJnopy0C2EGB\n" +
                "pK3Sa7tCpi1IFlp6Mx72/fYEv5S6BcY5I+yeoezByk8/cfotElh2/iuVvQIDAQAB\n" +
                "o4IDHjCCAxowHwYDVR0jBBgwFoAUo8heZVTlMHjBBeoHCmpZzLn+3lowHQYDVR0O\n" +
                "BBYEFFKG5EzKildgRCMPpQxHn0AVdPi3MCIGA1UdEQQbMBmCF2xlYWYuZ2FyYW50\n" +
                "aWJidmEuY29tLnRyMA4GA1UdDwEB/wQEAwIFoDAdBgNVHSUEFjAUBggrBgEFBQcD\n" +
                "AQYIKwYBBQUHAwIwOgYDVR0fBDMwMTAvoC2gK4YpaHR0cDovL2NkcC50aGF3dGUu\n" +
                "Y29tL1RoYXd0ZVJTQUNBMjAxOC5jcmwwTAYDVR0gBEUwQzA3BglghkgBhv1sAQEw\n" +
                "KjAoBggrBgEFBQcCARYcaHR0cHM6Ly93d3cuZGlnaWNlcnQuY29tL0NQUzAIBgZn\n" +
                "gQwBAgIwbwYIKwYBBQUHAQEEYzBhMCQGCCsGAQUFBzABhhhodHRwOi8vc3RhdHVz\n" +
                "LnRoYXd0ZS5jb20wOQYIKwYBBQUHMAKGLWh0dHA6Ly9jYWNlcnRzLnRoYXd0ZS5j\n" +
                "b20vVGhhd3RlUlNBQ0EyMDE4LmNydDAJBgNVHRMEAjAAMIIBfQYKKwYBBAHWeQIE\n" +
                "AgSCAW0EggFpAWcAdQCkuQmQtBhYFIe7E6LMZ3AKPDWYBPkb37jjd80OyA3cEAAA\n" +
                "AW/IKS7GAAAEAwBGMEQCIEWWGlU3xNkHqH6IXNwB/Is8UCcfuCK60/0y40efZVwK\n" +
                "AiByh5suWR41xafXqlvwdG7eKEhsY2pItygkNWBEPg7GqQB2AFYUBpov18Ls0/Xh\n" +
                "vUSyPsdGdrm8mRFcwO+UmFXWidDdAAABb8gpL7YAAAQDAEcwRQIhAKmnNLCHWc3W\n" +
                "8zGtXPEB7GPaXjPnkik3xjvufM6jgz9nAiAts3PmO9i15rzKE5oE4Et2mvb4NOhy\n" +
                "bArYyAKKK+qQcwB2AO5Lvbd1zmC64UJpH6vhnmajD35fsHLYgwDEe4l6qP3LAAAB\n" +
                "b8gpLw0AAAQDAEcwRQIgDc+M2mKOWNd/ZEpMHSsnQuwgO5p0bmMBBd8PvnJHeH8C\n" +
                "IQDV5R5PfXlGA9sacR4qPc6krBIy12y2yE/pbTmL1ok16TANBgkqhkiG9w0BAQsF\n" +
                "AAOCAQEAEAf5G0TYDzpEKuCMdIWEF7ks8njMsm/GFyULlGL1XxQgJWh4H25qEbiy\n" +
                "WQAjqqPSaz3sJgZ16ibRe/67RuG39Ug4xhJZjOP7VSh1E96bkb0b4F9ga/EqtJLk\n" +
                "zN63w0mMrmMNugbmde7sGI6Rqtul/8kxPEKArp3KLG9gmvheqUW3+mxT34I70XyV\n" +
                "1CZes94oD9oLaDsqS5YDeELw/CIz9ooTyxbfGi4T4ijqTsgQRZtvxS6HU7uh/KML\n" +
                "VV3ikcrEZKjL2vr08oE1evp1VX6dOh1XM22B+0Ef7R3P3fMBXSz3zHlpBmlMALXN\n" +
                "06z6/jYVad+sDkXkyxZut4WTvGhIKA==\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIFxDCCBKygAwIBAgIQBz2zwN8jiSd7PQbf0qWYJTANBgkqhkiG9w0BAQsFADBe\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
                "d3cuZGlnaWNlcnQuY29tMR0wGwYDVQQDExRSYXBpZFNTTCBSU0EgQ0EgMjAxODAe\n" +
                "Fw0xOTA0MDMwMDAwMDBaFw0yMDA0MDIxMjAwMDBaMB0xGzAZBgNVBAMMEioucGNz\n" +
                "LXNlY3VyaXR5LmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMZP\n" +
                "5eqFF7DTeR0G0vITnn+Ues0FTNIMhNPBK0x6CguSXlSKpSMT8WGyAKFMAr1Dgzep\n" +
                "XeUBhcgbdKh7b/2/B59fxJV7chEq7aVrlu1uNBUsCTXsLhlnnzLfOmDrviGV9lD/\n" +
                "JcmapAbSWHF/Y9p+5siM2z2PW0AwpT6jRo3xKlvVHx3ASW4ubyOpZdr2F6cEaw0q\n" +
                "1LWcFk5dHScnR9kBlSUwSN49FlDNLzdnCah+2SgwnlR+hXOOu67ie5ormUE5XbqB\n" +
                "Lao6hRmDSN12X+Z5e/jhKgC+UdUIzyETVSzJPxNFKMLnEg1kF8X0P1WYE3QP0reQ\n" +
                "ne4sQjCyhKu6Da9XfvkCAwEAAaOCAr0wggK5MB8GA1UdIwQYMBaAFFPKF1n8a8AD\n" +
                "IS8aruSqqByCVtp1MB0GA1UdDgQWBBSseddY0kRv9mO8S7bfEK6Pds9TcjAvBgNV\n" +
                "HREEKDAmghIqLnBjcy1zZWN1cml0eS5jb22CEHBjcy1zZWN1cml0eS5jb20wDgYD\n" +
                "VR0PAQH/BAQDAgWgMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjA+BgNV\n" +
                "HR8ENzA1MDOgMaAvhi1odHRwOi8vY2RwLnJhcGlkc3NsLmNvbS9SYXBpZFNTTFJT\n" +
                "QUNBMjAxOC5jcmwwTAYDVR0gBEUwQzA3BglghkgBhv1sAQIwKjAoBggrBgEFBQcC\n" +
                "ARYcaHR0cHM6Ly93d3cuZGlnaWNlcnQuY29tL0NQUzAIBgZngQwBAgEwdQYIKwYB\n" +
                "BQUHAQEEaTBnMCYGCCsGAQUFBzABhhpodHRwOi8vc3RhdHVzLnJhcGlkc3NsLmNv\n" +
                "bTA9BggrBgEFBQcwAoYxaHR0cDovL2NhY2VydHMucmFwaWRzc2wuY29tL1JhcGlk\n" +
                "U1NMUlNBQ0EyMDE4LmNydDAJBgNVHRMEAjAAMIIBBQYKKwYBBAHWeQIEAgSB9gSB\n" +
                "8wDxAHYApLkJkLQYWBSHuxOizGdwCjw1mAT5G9+443fNDsgN3BAAAAFp4lZ3dgAA\n" +
                "BAMARzBFAiBHw6/LWFRoLhrk3R9FLRQw0SDuV0cOj8aB6EIup1mm9AIhAJNwCjBw\n" +
                "xzZ7e+65L5fH/vGz7zPyicy2DtAa9QHCAWyQAHcAh3W/51l8+IxDmV+9827/Vo1H\n" +
                "Vjb/SrVgwbTq/16ggw8AAAFp4lZ4jAAABAMASDBGAiEA/E7dyAuCKqoyTA2n+VXD\n" +
                "8bMBw/1Pn79Z0pX/HQjC2PsCIQDOFDRmDYe1U4E3H1JHyeWt+VuwVxTOyrs97T2a\n" +
                "cwcdHTANBgkqhkiG9w0BAQsFAAOCAQEANtxdjpEmvSo5209vZ8q3DFHo7t5wdeRm\n" +
                "6zJFgW5CShemsThezfTnRLCCw9o2LFED7h48nr37QfkHkTEniaGmsTuKX5xwJhYa\n" +
                "q4f9CPXL/mn++E70CLNjuuMpgXCi1j2x1l+fVGBhdGvD2BX4Ksy9+F8KGnqI28sS\n" +
                "QZ6rqABR5DUWzSjn1cetemhXRKpQej2Yj+25xJlNXS7pKljNrXoofmA/O7lmekTQ\n" +
                "0nSlxuYw8C8Yjf41mEVVrln68a5fN1oajhpyeb58j+BjuyMQ8bBY1nZQhdLi4UZL\n" +
                "oEIxUkmqAt8Xg/plPaQvGT9na/7rttZorVcnaNMTLvnzgeK82dklOA==\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIGczCCBVugAwIBAgIQHWhmdFrxIJCBxRihDPH7HTANBgkqhkiG9w0BAQsFADCB\n" +
                "jzELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4G\n" +
                "A1UEBxMHU2FsZm9yZDEYMBYGA1UEChMPU2VjdGlnbyBMaW1pdGVkMTcwNQYDVQQD\n" +
                "Ey5TZWN0aWdvIFJTQSBEb21haW4gVmFsaWRhdGlvbiBTZWN1cmUgU2VydmVyIENB\n" +
                "MB4XDTE5MTAxNjAwMDAwMFoXDTIxMTAxNTIzNTk1OVowWzEhMB8GA1UECxMYRG9t\n" +
                "YWluIENvbnRyb2wgVmFsaWRhdGVkMR4wHAYDVQQLExVFc3NlbnRpYWxTU0wgV2ls\n" +
                "ZGNhcmQxFjAUBgNVBAMMDSouem9ucHJlbS5jb20wggEiMA0GCSqGSIb3DQEBAQUA\n" +
                "A4IBDwAwggEKAoIBAQCuNk0TklpQi6TsfG92FiUfucPjRqXzixA5RQ/frhQUCw4D\n" +
                "WVjNvuc+X1B7UgKME59Dx+wBqlQMkA+Yl4pFY0koWKGmPx/t7fYYD+ZKkbHVV4jM\n" +
                "LVfN1zZur0eXNhEtFYqUdbnOUPywDkD05ugX6siCEcOLu4oAB6fNDR0xNY21AXXD\n" +
                "AaX4asnGHX9rDx8J6UrQ93m0uH/+knjwOlXrF2/te4qbFpVB/FQZQyJbf/ByHi34\n" +
                "3UZWQNiUStL6QwAMF/oq5hol+kXxEtz9cpYxmdOIIF9Iw5rb4dc6FtzMsYpeyJ7o\n" +
                "mkKME6Sr1js9uMySTNBf4H47YLxydN6pdoK04ubRAgMBAAGjggL8MIIC+DAfBgNV\n" +
                "HSMEGDAWgBSNjF7EVK2K4Xfpm/mbBeG4AY1h4TAdBgNVHQ4EFgQUdZQ+bEXPEKa7\n" +
                "X5krDUJlPVLpPkwwDgYDVR0PAQH/BAQDAgWgMAwGA1UdEwEB/wQCMAAwHQYDVR0l\n" +
                "BBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMEkGA1UdIARCMEAwNAYLKwYBBAGyMQEC\n" +
                "AgcwJTAjBggrBgEFBQcCARYXaHR0cHM6Ly9zZWN0aWdvLmNvbS9DUFMwCAYGZ4EM\n" +
                "AQIBMIGEBggrBgEFBQcBAQR4MHYwTwYIKwYBBQUHMAKGQ2h0dHA6Ly9jcnQuc2Vj\n" +
                "dGlnby5jb20vU2VjdGlnb1JTQURvbWFpblZhbGlkYXRpb25TZWN1cmVTZXJ2ZXJD\n" +
                "QS5jcnQwIwYIKwYBBQUHMAGGF2h0dHA6Ly9vY3NwLnNlY3RpZ28uY29tMCUGA1Ud\n" +
                "EQQeMByCDSouem9ucHJlbS5jb22CC3pvbnByZW0uY29tMIIBfgYKKwYBBAHWeQIE\n" +
                "AgSCAW4EggFqAWgAdwB9PvL4j/+IVWgkwsDKnlKJeSvFDngJfy5ql2iZfiLw1wAA\n" +
                "AW3WJXPeAAAEAwBIMEYCIQDnGPbLbttnCvrFiGB3u5CBzTKRCw92iHMvQY4/e6VI\n" +
                "JwIhAIjVGxuktjjrNiQO/1KMBDtb3M2pzdND5jkziksuTkReAHYARJRlLrDuzq/E\n" +
                "QAfYqP4owNrmgr7YyzG1P9MzlrW2gagAAAFt1iVzygAABAMARzBFAiB+XavMt0Vu\n" +
                "Z7L+Iz9QiT56RzA0cmiBdCKnXq9sXmScAQIhAIL3p6/GZKvXdBaalmKG+yPUpIUN\n" +
                "1ZuO3iXUReeCmR4pAHUAVYHUwhaQNgFK6gubVzxT8MDkOHhwJQgXL6OqHQcT0wwA\n" +
                "AAFt1iVzmQAABAMARjBEAiBbmKWIfiC8Hgqpcr3t5YcO1xfC9uEt9VHv3DoI0AQR\n" +
                "1gIgBX50Ds78azl+IBRzUYGbj1S5jEn7tIoiEVr+YW9OigMwDQYJKoZIhvcNAQEL\n" +
                "BQADggEBAEfcXKOUF3D3ilQtKH5SwB65EX/ekb9OIrTlZ+qADeYJewukL333xFZ0\n" +
                "302jmWy+WAKqjNPL0GZwdyiPUGLvXNhxNtZCBED2qC1IGfoJOHOLx9TVHu4CowXv\n" +
                "SwC/NfXyH4I3vD0AiboVlyn2LVj2suvjmeZ3f31tzEMiPLU45a+gigeSyeTObyXk\n" +
                "e1w6edatJC8e4+DNZi5k5/9lZ6eZEjPCFzafAaCddV8oxmGxhN3M2ry11odLvPGD\n" +
                "5Ys4MRgDt2L3o8Bar+mZHWy5xcPbi5Om+118aNJK54BvBrv2GUTVV/n0DaocmL16\n" +
                "UIVjAGNgV9s1nzF8tyRoHL3NvG7rRf8=\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIGqjCCBZKgAwIBAgIJAJLSGzk3pYRgMA0GCSqGSIb3DQEBCwUAMIG0MQswCQYD\n" +
                "VQQGEwJVUzEQMA4GA1UECBMHQXJpem9uYTETMBEGA1UEBxMKU2NvdHRzZGFsZTEa\n" +
                "MBgGA1UEChMRR29EYWRkeS5jb20sIEluYy4xLTArBgNVBAsTJGh0dHA6Ly9jZXJ0\n" +
                "cy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5LzEzMDEGA1UEAxMqR28gRGFkZHkgU2Vj\n" +
                "dXJlIENlcnRpZmljYXRlIEF1dGhvcml0eSAtIEcyMB4XDTIwMDUwNzIyNTQxMloX\n" +
                "DTIyMDUwNzIyNTQxMlowOTEhMB8GA1UECxMYRG9tYWluIENvbnRyb2wgVmFsaWRh\n" +
                "dGVkMRQwEgYDVQQDDAsqLnptZWRyLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEP\n" +
                "ADCCAQoCggEBALzSDJC5yQKRyJTIddvnphDO9ZAIKldmUQV3IeaFAKQrSLytlbEj\n" +
                "PAHxA6yjNLTo1WVQY+oCGRKLMQGQ1LF6iQdIaFsHLo6C8GLUi/sOOfmagP1QQevA\n" +
                "6dZ8GYo/pPtrndwgf4h3KVSRLb9Db9G/4n0W6++yYCFTueDfwVcGqtLYQDlpTbCl\n" +
                "8CZ2kM7qGDBdhNJZhdmQR7aL0jPsGU5bc5+Q7XJZw0lfRh9klvbWacNWv8en8f29\n" +
                "WUG4C3rXAS++n2XDF/mHAuuB9L+E+Fft5VIso18mMlL5LLHlCkKeHv5kRfYt8ZSH\n" +
                "kqGQJ0KnZNzDPPwYx+LeBO+uyR+Vqx6kGikCAwEAAaOCAzcwggMzMAwGA1UdEwEB\n" +
                "/wQCMAAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMA4GA1UdDwEB/wQE\n" +
                "AwIFoDA4BgNVHR8EMTAvMC2gK6AphidodHRwOi8vY3JsLmdvZGFkZHkuY29tL2dk\n" +
                "aWcyczEtMTk0Mi5jcmwwXQYDVR0gBFYwVDBIBgtghkgBhv1tAQcXATA5MDcGCCsG\n" +
                "AQUFBwIBFitodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRv\n" +
                "cnkvMAgGBmeBDAECATB2BggrBgEFBQcBAQRqMGgwJAYIKwYBBQUHMAGGGGh0dHA6\n" +
                "Ly9vY3NwLmdvZGFkZHkuY29tLzBABggrBgEFBQcwAoY0aHR0cDovL2NlcnRpZmlj\n" +
                "YXRlcy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5L2dkaWcyLmNydDAfBgNVHSMEGDAW\n" +
                "gBRAwr0njsw0gzCiM9f7bLPwtCyAzjAhBgNVHREEGjAYggsqLnptZWRyLmNvbYIJ\n" +
                "em1lZHIuY29tMB0GA1UdDgQWBBRufHns1FMBGkIojqg1EL3zs0/DAjCCAX4GCisG\n" +
                "AQQB1nkCBAIEggFuBIIBagFoAHUApLkJkLQYWBSHuxOizGdwCjw1mAT5G9+443fN\n" +
                "DsgN3BAAAAFx8Vi1qQAABAMARjBEAiB3IrOUvrMOaJu8NaVK/3oVjl2STrzsCEkE\n" +
                "d9B6LkILmQIgGWIjDggk5J09JWZ0WRHPFSqK/p+hePe7StAOWngltUMAdgC72d+8\n" +
                "H4pxtZOUI5eqkntHOFeVCqtS6BqQlmQ2jh7RhQAAAXHxWLiUAAAEAwBHMEUCIQDf\n" +
                "69sw3b2aeW7rH7kZUxoZfu+xQoRjsbz6AieWjyh7xwIgI9dVepwd6mEjyTvHs5po\n" +
                "QTUr7T+h8GaT9FvUzHxDwRYAdwBWFAaaL9fC7NP14b1Esj7HRna5vJkRXMDvlJhV\n" +
                "1onQ3QAAAXHxWLwIAAAEAwBIMEYCIQCMKgHOly6IojD0YTIH87mK5OXa6q7S9Ebh\n" +
                "6Zb7ABLIRQIhAP/RA8V7HLQBbRIdTUD/AzF9TyvXnL9XYJu8BQM0nwpsMA0GCSqG\n" +
                "SIb3DQEBCwUAA4IBAQAo9MbBPh0mW51HI6+4o4NtlSidV6iSynv6mz6cE9qnjKEn\n" +
                "+Il98uM9OK2EqfHrAFgWu8j5HmQ86XuyJx1TUgZOZhS69jXG8W3FHtcdTI+kt7Ak\n" +
                "EsLgpwnUdtZLhpS9cF3TMrouUwUqliECrWmuofYRPBWYqlDEA07EexdFQLJQID4S\n" +
                "n+iBSdx49w3NS+Sca1IkYme5HNrko+7RavK78g2+xzyfFGaNxJODvgCDoZny7TBr\n" +
                "fK0cXvknK6KdEcz1w2r86nVnCAQX2Ol+JGnpC2ijUNj4mja/283vWx44RuLfbDBM\n" +
                "B5RdxA7zf19DrG64m25FIyZRXOQuJNo/R9tpgRGX\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIHQzCCBSugAwIBAgITLgAvhcxFpbd1eFe8LQAAAC+FzDANBgkqhkiG9w0BAQsFADBBMQswCQYD\n" +
                "VQQGEwJERTETMBEGA1UECgwKRGFpbWxlciBBRzEdMBsGA1UEAwwUQ29ycC1Jc3N1aW5nLUNBMDEt\n" +
                "RzIwHhcNMTkxMDIyMDcwOTMyWhcNMjExMDIxMDcwOTMyWjCBojELMAkGA1UEBhMCREUxGzAZBgNV\n" +
                "BAgMEkJhZGVuLVd1ZXJ0dGVtYmVyZzESMBAGA1UEBwwJU3R1dHRnYXJ0MRMwEQYDVQQKDApEYWlt\n" +
                "bGVyIEFHMSQwIgYDVQQDDBtEYWltbGVyU0YuYXBwLmNvcnBpbnRyYS5uZXQxJzAlBgkqhkiG9w0B\n" +
                "CQEWGHZvbGtlci5zdG9sekBkYWltbGVyLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoC\n" +
                "ggEBANJ/S+WH4+5PEbmNEaub/ZLa+sGJPug62SOM4csOpf3Us0c+Rvgf/sSel3FWQhDSbkUBhqMH\n" +
                "t+RBXIngiLqyv/m4vFCaA1sv3JP4p/zWTlX0ju6BbkMQOrjgMN5HI6Z867T0umPFpdzOHzVzLdTJ\n" +
                "lMzXElcx5OkrisY+M2nSv3YK+RuLfNAL5uB22c0p1gK4hWuLXnMALrZDO0CINXVhPIoHBMQwJQiG\n" +
                "ngWFVvgZnCfUGT/daJLSY3ilfUerSJMn6Pv70LQTboioNtJBT9XBe8X4FsJSJ7FJREX4yR1rxSaF\n" +
                "SabM0REFnOJrCfWwfwDHrr38fff7aSfiyA/4299d0R8CAwEAAaOCAtAwggLMMIIBKAYDVR0RBIIB\n" +
                "HzCCARuCJERhaW1sZXJTRi1hY2NlcHRvci5hcHAuY29ycGludHJhLm5ldIImRGFpbWxlclNGLWRl\n" +
                "dmljZS1hcGkuYXBwLmNvcnBpbnRyYS5uZXSCI0RhaW1sZXJTRi1jb25zb2xlLmFwcC5jb3JwaW50\n" +
                "cmEubmV0giFEYWltbGVyU0YtcGFuZWwuYXBwLmNvcnBpbnRyYS5uZXSCHkRhaW1sZXJTRi1xaS5h\n" +
                "cHAuY29ycGludHJhLm5ldIIjRGFpbWxlclNGLWNvbnRlbnQuYXBwLmNvcnBpbnRyYS5uZXSCIURh\n" +
                "aW1sZXJTRi10b2tlbi5hcHAuY29ycGludHJhLm5ldIIbRGFpbWxlclNGLmFwcC5jb3JwaW50cmEu\n" +
                "bmV0MB0GA1UdDgQWBBTcibvxpBHj78LYo9usRu2ucCpcdzAfBgNVHSMEGDAWgBRMkiPbDT7QGjiW\n" +
                "EQDs9SW+KwVgcjBHBgNVHR8EQDA+MDygOqA4hjZodHRwOi8vcGtpLmNvcnBzaGFyZWQubmV0L2Nk\n" +
                "cC9Db3JwLUlzc3VpbmctQ0EwMS1HMi5jcmwwfwYIKwYBBQUHAQEEczBxMEIGCCsGAQUFBzAChjZo\n" +
                "dHRwOi8vcGtpLmNvcnBzaGFyZWQubmV0L2FpYS9Db3JwLUlzc3VpbmctQ0EwMS1HMi5jcnQwKwYI\n" +
                "KwYBBQUHMAGGH2h0dHA6Ly9vY3NwLmNvcnBzaGFyZWQubmV0L29jc3AwPAYJKwYBBAGCNxUHBC8w\n" +
                "LQYlKwYBBAGCNxUIhq7kKtWcW4HthxqCn7hehOWRWnuBiMJYhoLXVgIBZAIBBjAdBgNVHSUEFjAU\n" +
                "BggrBgEFBQcDAgYIKwYBBQUHAwEwDgYDVR0PAQH/BAQDAgWgMCcGCSsGAQQBgjcVCgQaMBgwCgYI\n" +
                "KwYBBQUHAwIwCgYIKwYBBQUHAwEwDQYJKoZIhvcNAQELBQADggIBAB7FWikHvuOqejGYd18j2BXZ\n" +
                "NZunthJYL36PB5G+JffhDx/VL15PxxRCNuZZf21m3AZW+WSS7zqPiX2DMCnyMT5dBQV65ksFK82p\n" +
                "5SR74jUsKI2uHCpf3rf7SJUdGleohgQ9VP1YysY/eFSrrRJ0a2+MgGE635EKIrnarOjyg+Uewd/z\n" +
                "HzGnjqEt0TQEhoa9e0Lhs4qFACCQtD9fTy0OaM+VQRGzDqp9PdXSTV9UVWMKzsOjm8rVkBitld6I\n" +
                "mkNzChq+QSxUrbyWu28N+RxYKLAycxZNs1PlNuEgOOuaga7XPK3RIL0WpAetGk+LVCEPndH/Mt48\n" +
                "2FIuBANSIg5yjm63jPjkLqalLxamnSLVrTY92dmUmGE6wYDpK1xLsdCW+hNr3mcwq1vs8xg9M5br\n" +
                "zlsGyyf5MGvpd6VlD29SDNIYZ1Eap2mzYGA+18rMSXqzr3Pej77x3w3hRX65ZJrQHDiSVor1x869\n" +
                "P321Mz94QG4yuiHGTzrme2+aY/xVTghzxPZMhJoPjEN5GgbNIsFe5+nbWhnRcBoN7oQgHmrD0WgK\n" +
                "9RvPZ7o/dMh3HECf0CouyPdr5r4xd2M1hylnFN2+klmqzXLaq5SAg/2L/xaeQDAg/8DPPuDg8D10\n" +
                "q1c6KuwnCQk2w6uMMIDjhtMn6sO1epBOnepVvWv1x+psZgh6Aom3\n" +
                "-----END CERTIFICATE-----\n";
    }
}

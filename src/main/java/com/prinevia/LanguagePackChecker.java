package com.prinevia;

import com.prinevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Check the languagePacks.json file to determine if we have tampered archives.
 * Consistency checks over HTTP/HTTPS downloads are performed.
 */
public class LanguagePackChecker {

    /**
     * Both constructors leave differences as an empty list and error and body as null.
     */
    public static class ThreatResult {
        public enum ThreatStatus {
            OK,
            CERTIFICATE_ERROR,
            GENERIC_ERROR,
            HASH_MISMATCH
        }
        public ThreatStatus status;
        public ArrayList<String> differences;
        public Exception error;
        public String body;

        ThreatResult(ThreatStatus status) {
            this.status = status;
            this.differences = new ArrayList<String>();
            this.error = null;
            this.body = null;
        }

        public  ThreatResult() {
            this.status = ThreatStatus.OK;
            this.differences = new ArrayList<String>();
            this.error = null;
            this.body = null;
        }
    }

    /**
     * Status defaults to GENERIC_ERROR, so any path that fails to set it reports an error.
     */
    static class FetchResult {
        public enum FetchStatus {
            OK,
            CERTIFICATE_ERROR,
            GENERIC_ERROR
        }

        public FetchStatus status;
        public String body;
        public String hash;
        public Exception exception;

        public FetchResult() {
            this.status = FetchStatus.GENERIC_ERROR;
            this.body = "";
            this.hash = "";
            this.exception = null;
        }

        public String toString() {
            return status + " - " + (exception == null ? "" : " error=" + exception.toString());
        }
    }


    /**
     * Returns an empty string when hashing fails, and the input is encoded with the platform
     * default charset.
     */
    private static String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // Masking with 0xFF keeps negative bytes positive, so -1 becomes "ff" and 10 becomes
            // "0a"; 16 digest bytes give 32 hex characters.
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            return hexString.toString();

        } catch (Exception e) {
        }
        return "";
    }

    /**
     * A manifest must be a non-empty JSON array whose elements are all objects with both "name"
     * and "archive"; any parse error counts as invalid.
     */
    private static boolean isValidManifest(String body) {
        try {
            JSONArray need_updating = new JSONArray(body);

            if(need_updating.length() == 0) return false;
            for (int i = 0; i < need_updating.length() ; i++) {
                JSONObject obj = need_updating.getJSONObject(i);
                if(!obj.has("name")) return false;
                if(!obj.has("archive")) return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetch a given URL into an internal buffer.
     */
    private static FetchResult fetch(String urlStr, boolean useCachedValue) {

        // Starts as GENERIC_ERROR with empty body and hash until a branch below sets it.
        FetchResult result = new FetchResult();
        boolean is_https = urlStr.startsWith("https://");

        BufferedReader in = null;

        try {
            // The cached body is only used for HTTPS addresses and only when the caller asks for
            // it.
            if (useCachedValue && HTTPS_CACHED_BODY != null && is_https) {
                ZLog.i("[SWK] Using cached version of the HTTPS body.");
                result.status = FetchResult.FetchStatus.OK;
                result.body = HTTPS_CACHED_BODY;
                result.hash = md5(result.body);
                return result;
            }

            ZLog.i("[SWK] Downloading", "url", urlStr);

            String body = "";
            InputStream _io;

            if (is_https) {
                SSLSocketFactory sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
                HttpsURLConnection connection = (HttpsURLConnection) new URL(urlStr).openConnection();
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(30000);
                connection.setSSLSocketFactory(sslsocketfactory);
                _io = connection.getInputStream();
            } else {
                // Non-HTTPS requests always open URL120915, whatever urlStr holds; the only shown
                // caller passes that same address.
                URLConnection urlConnection = new URL(URL120915).openConnection();
                urlConnection.setRequestProperty(
                        "User-Agent",
                        "Dalvik/1.6.0 (Linux; U; Android 4.4.2; SM-G900V Build/KOT49H)");
                urlConnection.setRequestProperty(
                        "Accept",
                        "*/*");
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                _io = urlConnection.getInputStream();
            }

            InputStreamReader _in_reader = new InputStreamReader(_io);
            in = new BufferedReader(_in_reader);
            String inputLine;
            // readLine drops line breaks, so the body and its hash cover the text without them;
            // both versions are read the same way, so their hashes stay comparable.
            while ((inputLine = in.readLine()) != null) {
                body = body + inputLine;
            }

            // Any successful HTTPS download replaces the cache, even if the body is not a valid
            // manifest.
            if (is_https) {
                ZLog.i("[SWK] Updating HTTPS_CACHED_BODY");
                HTTPS_CACHED_BODY = body;
            }

            result.status = FetchResult.FetchStatus.OK;
            result.body = body;
            result.hash = md5(body);
            return result;

        } catch (SSLHandshakeException e) {
            // A handshake failure is reported separately so that the caller can tell it apart from
            // other network errors.
            result.status = FetchResult.FetchStatus.CERTIFICATE_ERROR;
            result.exception = e;
            return result;
        } catch (Exception e) {
            result.status = FetchResult.FetchStatus.GENERIC_ERROR;
            result.exception = e;
            return result;
        } finally {
        	try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ignore) { }
        }
    }

    /**
     * Check the Samsung languagePacks.json file for threat patterns by comparing
     * the HTTPS and HTTP versions of the file.
     *
     * @return A ThreatResult object with information detailing the status of this check.
     */
    public static ThreatResult checkSamsungLanguagePacks() {

        FetchResult https_res = null;

        // Every early return below reports OK, so being unable to download either copy never
        // produces a threat.
        ThreatResult threatResult = new ThreatResult(ThreatResult.ThreatStatus.OK);
        boolean https_was_downloaded = false;
        ZLog.i("[SWK] Performing Samsung check.");

        // Checks that the HTTPS_CACHED_BODY is initialized
        if (!isCachedBodyValid()) {
            ZLog.i("[SWK] Initializing HTTPS_CACHED_BODY ...");
            // A download that fails leaves the cache as it was, so it is checked again rather than
            // relying on the fetch status.
            https_res = fetch(URL150915, false);
            https_was_downloaded = true;
            if (!isCachedBodyValid()) {
                ZLog.w("[SWK] Unable to set HTTPS cache.");
                ZLog.w("[SWK] ", "https_res", https_res);
                return threatResult;
            }
        } else {
            https_was_downloaded = false;
        }

        // Download the HTTP version
        FetchResult http_res = fetch(URL120915, false);
        // The HTTP copy must be both fetched and a valid manifest before the two copies are
        // compared.
        if (!((http_res.status == FetchResult.FetchStatus.OK) && isValidManifest(http_res.body))) {
            ZLog.w("[SWK] Unable to download a valid HTTP version.");
            ZLog.w("[SWK] ", "http_res", http_res);
            return threatResult;
        }

        // Compute if both versions of the file are same or not.
        String https_hash = md5(HTTPS_CACHED_BODY);
        String http_hash = http_res.hash;
        // Equal hashes mean the two bodies are identical once line breaks are removed.
        if (https_hash.equals(http_hash)) {
            return threatResult; // nothing to do, files are the same.
        }

        ZLog.w("[SWK] HTTPS and HTTP hashes mismatch",
                "http_hash", http_hash, "https_hash", https_hash);


        // If we just downloaded a new HTTPS version, use this as the truth and
        // compare against the HTTP version.
        if (https_was_downloaded) {
            // A cache filled during this call is already current, so it serves as the reference
            // without fetching again.
            ZLog.i("[SWK] HTTPS version just downloaded, no need for refresh.");
            threatResult.body = http_res.body;
            threatResult.differences = diffManifests(HTTPS_CACHED_BODY, threatResult.body);
            if ((threatResult.differences == null) || (threatResult.differences.size() <= 0)) {
                ZLog.i("[SWK] Could not compute JSON differences, no threat.");
                threatResult.status = ThreatResult.ThreatStatus.OK;
            } else {
                threatResult.status = ThreatResult.ThreatStatus.HASH_MISMATCH;
            }
            return threatResult;
        }

        // Download the HTTPS version again and compare it.
        ZLog.i("[SWK] Refreshing HTTPS version.");
        // A cache from an earlier call may be stale, so the HTTPS copy is fetched again before a
        // mismatch is reported.
        https_res = fetch(URL150915, false);
        if (https_res.status != FetchResult.FetchStatus.OK || !isCachedBodyValid()) {
            ZLog.w("[SWK] Unable to refresh HTTPS cache.");
            ZLog.w("[SWK] ", "https_res", https_res);
            // Only a handshake failure goes on to the diff, using the previous cached body; other
            // failures report no threat.
            if (https_res.status != FetchResult.FetchStatus.CERTIFICATE_ERROR) {
                return threatResult;
            }
            ZLog.w("[SWK] CERTIFICATE ERROR!.");
            threatResult.body = http_res.body;
            threatResult.differences = diffManifests(HTTPS_CACHED_BODY, threatResult.body);
            if ((threatResult.differences == null) || (threatResult.differences.size() <= 0)) {
                ZLog.i("[SWK] Could not compute JSON differences, no threat.");
                threatResult.status = ThreatResult.ThreatStatus.OK;
            } else {
                threatResult.status = ThreatResult.ThreatStatus.HASH_MISMATCH;
            }
        } else {
            // If they still don't match, then we have found a diff.
            https_hash = md5(HTTPS_CACHED_BODY);
            // The refresh succeeded, so the cache holds the copy just downloaded.
            if (!https_hash.equals(http_res.hash)) {
                threatResult.body = http_res.body;
                threatResult.differences = diffManifests(HTTPS_CACHED_BODY, threatResult.body);
                if ((threatResult.differences == null) || (threatResult.differences.size() <= 0)) {
                    ZLog.i("[SWK] Could not compute JSON differences, no threat.");
                    threatResult.status = ThreatResult.ThreatStatus.OK;
                } else {
                    threatResult.status = ThreatResult.ThreatStatus.HASH_MISMATCH;
                }
            }
        }

        return threatResult;
    }

    /**
     * A simple diff of two languagePacks.json files. It iterates through the "body"
     * JSONArray and compares the "sha1" attribute of each member with the member of
     * "old_json" that has the same name. It returns a list with the members that are
     * different or missing from "old_json".
     *
     * @param old_json The reference file against which the diff is performed.
     * @param body The json array information to check.
     *
     * @return The difference between the two files.
     */
    private static ArrayList<String> diffManifests(String old_json, String body) {
        // Entries in body without a "name" are always reported, because no base entry can match
        // them.
        ArrayList<String> result = new ArrayList<String>();
        try {
            JSONArray base= new JSONArray(old_json);
            JSONArray need_updating = new JSONArray(body);

            for (int i = 0; i < need_updating.length() ; i++) {
                JSONObject new_obj = need_updating.getJSONObject(i);
                JSONObject base_obj = null;

                if (new_obj.has("name")) {
                    String new_obj_name = new_obj.getString("name");
                    // Stops at the first base entry with the same name; later entries with that
                    // name are ignored.
                    for (int j = 0; j < base.length() && base_obj == null; j++) {
                        String base_obj_name = base.getJSONObject(j).has("name") ? base.getJSONObject(j).getString("name") : "";
                        if (new_obj_name.equals(base_obj_name)) {
                            base_obj = base.getJSONObject(j);
                        }
                    }
                }

                if ( base_obj != null) {
                    // A matched entry without "sha1" throws, and the catch then returns only the
                    // differences found before it.
                    String new_sha1 = new_obj.getString("sha1");
                    String base_sha1 = base_obj.getString("sha1");
                    if (!new_sha1.equals(base_sha1)) {
                        result.add(new_obj.toString());
                    }
                } else  {
                    result.add(new_obj.toString());
                }
            }
            return result;
        } catch (Exception e) { return result; }
    }

    /**
     * Download a given URL with the given size limit.
     *
     * @param url The url to download
     * @param content_len_limit The content/length header limit
     * @return The byte array with the contents of the archive or null
     * @throws IOException on connection or read errors
     */
    public static byte [] downloadLimited(URL url, int content_len_limit) throws IOException {
        // The content length must be known and no greater than the limit; -1 for an unknown length
        // is skipped and returns null.
        URLConnection ucon = url.openConnection();
        InputStream is = ucon.getInputStream();
        try {
            int content_len = ucon.getContentLength();
            if (content_len <= 0 || content_len > content_len_limit) {
                ZLog.i("[SWK] Skipping url", "content-length", content_len);
                return null;
            }

            // The buffer is sized from the header, but the loop reads until end of stream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(content_len);
            byte[] buf = new byte[512];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                baos.write(buf, 0, bytesRead);
            }
            baos.close();
            return baos.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Each item in "body" is a JSON object that may have an "archive" entry pointing to a
     * download. Iterate those entries and try them until we get a download of at most 3MB.
     *
     * @param body The list of non matching JSON objects
     *
     * @return A suitable archive to report.
     */
    public  static byte [] downloadTamperedArchive(ArrayList<String> body) {

        ZLog.i("[SWK] Downloading tampered file",
                "attempting from tampered JSON nodes", body.size());
        // Returns the first archive that downloads within the limit; a malformed item or a failed
        // download moves on to the next, and null means none succeeded.
        for (String item: body) {
            try {
                JSONObject obj = new JSONObject(item);
                if (obj.has("archive")) {
                    String archive_url = obj.getString("archive");
                    ZLog.i("[SWK] Downloading", "archive_url", archive_url);
                    // 3 << 20 is 3,145,728 bytes, that is, 3 MB.
                    byte [] buf = downloadLimited(new URL(archive_url), 3 << 20);
                    if (buf != null) {
                        ZLog.i("[SWK] Returning buffer", "bytes", buf.length);
                        return buf;
                    }
                }
            } catch (Exception ex) {}
        }

        // failed to download any tampered archive.
        ZLog.w("[SWK] No valid URLs found to return.");
        return null;
    }

    /**
     * Holds the last HTTPS body that downloaded successfully; it is shared by every check in the
     * process and is not synchronized.
     */
    private static String HTTPS_CACHED_BODY = null;

    // Default Samsung URLs
    private static final String URL150915 = "https://skslm.swiftkey.net/samsung/downloads/v1.3-USA/languagePacks.json";
    private static final String URL120915 = "http://skslm.swiftkey.net/samsung/downloads/v1.3-USA/languagePacks.json";

    /**
     * A non-null cache still has to be a valid manifest to count as initialized.
     */
    private static boolean isCachedBodyValid() {
        return HTTPS_CACHED_BODY != null && isValidManifest(HTTPS_CACHED_BODY);
    }

}

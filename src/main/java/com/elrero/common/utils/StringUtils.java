package com.elrero.common.utils;

import com.elrero.common.MiLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class StringUtils {
    private static final String TAG = "StringUtils";
    /**
     * Matches one decimal octet from 0 to 255 with no leading zeros, so "7", "42", "199", "249"
     * and "255" match while "256" and "07" do not.
     */
    private static final String TWO_FIVE_FIVE = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";
    private static final Pattern IP_PATTERN =
            Pattern.compile("^(?:" + TWO_FIVE_FIVE + "\\.){3}" + TWO_FIVE_FIVE + "$");

    private StringUtils() {
    }

    /**
     * Returns true for null and for text made only of whitespace.
     */
    public static boolean isEmpty(String p_pchString) {
        boolean isEmpty = true;
        if (p_pchString != null) {
            if (p_pchString.trim().length() != 0) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    /**
     * ipAddress must not be null, because Pattern.matcher throws on null input.
     */
    public static boolean isIPv4Address(String ipAddress) {
        return IP_PATTERN.matcher(ipAddress).matches();
    }

    /**
     * Creates the file if it is missing and replaces any existing content, encoding with the
     * platform default charset. Returns false when the file cannot be created or written; the
     * stream is closed in every case.
     */
    public static boolean saveStringToFile(final String stringToWriteToFile, File file) {
        FileOutputStream fos = null;
        try {
            if (file.exists() || file.createNewFile()) {
                fos = new FileOutputStream(file);
                fos.write(stringToWriteToFile.getBytes(Charset.defaultCharset()));
                return true;
            }
        } catch (final FileNotFoundException fNFEx) {
            MiLog.e(TAG, fNFEx.toString());
        } catch (final IOException ioEx) {
            MiLog.e(TAG, ioEx.toString());
        } finally {
            safeClose(fos);
        }
        return false;
    }

    /**
     * Accepts null, and ignores any IOException thrown by close.
     */
    public static void safeClose(Closeable proxy) {
        if (proxy != null) {
            try {
                proxy.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    /**
     * Search for a xml element within a String. If found, replace the value with the property value
     *
     * @param propertyName The xml element to replace.
     * @return String containing xml with values replaced.
     */
    public static String xmlSearchReplace(String configXml, final String propertyName, String propertyValue) {
        // propertyName is inserted into the pattern unescaped. The greedy (.*) does not cross line
        // breaks, so on one line it spans from the first opening tag to the last closing tag.
        String regex = "<" + propertyName + ">(.*)</" + propertyName + ">";
        // This is a replaceAll replacement string, so it is quoted to keep '$' and '\' in
        // propertyValue literal.
        String newValue = "<" + propertyName + ">" + propertyValue + "</" + propertyName + ">";
        return configXml.replaceAll(regex, Matcher.quoteReplacement(newValue));
    }

    /**
     * Removes or replaces all line breaks from a given text
     *
     * @param textToRemoveLineBreaks
     * @return text without line breaks
     */
    public static String replaceAllLineBreaksWithSpaces(String textToRemoveLineBreaks) {
        if (textToRemoveLineBreaks == null) {
            return null;
        }
        String lineBreakFreeText = textToRemoveLineBreaks;
        // CRLF must be replaced before the lone CR and LF passes; otherwise each pair would become
        // two spaces instead of one.
        lineBreakFreeText = lineBreakFreeText.replaceAll("\\r\\n", " ");
        lineBreakFreeText = lineBreakFreeText.replaceAll("\\r", " ");
        lineBreakFreeText = lineBreakFreeText.replaceAll("\\n", " ");
        return lineBreakFreeText;
    }

    public static List<String> splitInChunks(String inputStr, int chunkSize) {
        if (inputStr == null) {
            return null;
        }
        if (chunkSize <= 0) {
            return null;
        }
        ArrayList<String> retVal = new ArrayList<String>();
        int len = inputStr.length();
        // The last chunk may be shorter: "abcdefg" with size 3 gives "abc", "def", "g". Empty
        // input gives an empty list.
        for (int i = 0; i < len; i += chunkSize) {
            retVal.add(inputStr.substring(i, Math.min(len, i + chunkSize)));
        }
        return retVal;
    }

    /**
     * Compares two SSIDs. If either SSID is null, considers it equivalent to an empty string. If an SSID is surrounded
     * with quotes, strips the quotes before comparison. @param ssid1
     *
     * @param ssid2
     * @return true if ssid1 matches ssid2
     */
    public static boolean compareSSIDs(String ssid1, String ssid2) {

        if (ssid1 == null) {
            ssid1 = "";
        }
        if (ssid2 == null) {
            ssid2 = "";
        }
        // Quotes are stripped only when the value both starts and ends with one; a value quoted on
        // one side only is compared as it stands.
        if (ssid1.length() > 1 && ssid1.startsWith("\"") && ssid1.endsWith("\"")) {
            ssid1 = ssid1.substring(1, ssid1.length() - 1);
        }
        if (ssid2.length() > 1 && ssid2.startsWith("\"") && ssid2.endsWith("\"")) {
            ssid2 = ssid2.substring(1, ssid2.length() - 1);
        }
        return ssid1.equals(ssid2);
    }

    /**
     * The trailing quote is removed before the leading one. For a lone "\"" this yields "" rather
     * than taking a substring past the end.
     */
    public static String trimQuotesFromReportedSsid(String ssid) {
        if (ssid == null) {
            return null;
        }
        String trimmed = ssid;
        if (trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.startsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length());
        }
        return trimmed;
    }


    /**
     * Take a remote control command of the form:<br>
     * {@code
     * teamViewer.sessionCode=<code>&teamViewer.endUserUrl=<url-encoded url>
     * }
     * and translate it into a usable, and readable url and TeamViewerID.
     *
     * @param teamviewerCommandString <String> An unedited command string to start a
     *                                TeamViewer customer event.
     * @return teamParms<String>[], or null if the command is null or not in the expected format.
     * teamParms[0] = TeamViewer ID in the command, with "s" and "-" removed.<br>
     * teamParms[1] = decoded TeamViewer URL in the command, or null if it could not be decoded.
     */
    public static String[] parseRawRemoteControlTLVCommand(String teamviewerCommandString) {
        if (teamviewerCommandString == null) {
            MiLog.w(TAG, "null remote control command.");
            return null;
        }

        // The whole string must match, and '.' in the pattern matches any character.
        if (!teamviewerCommandString.matches("teamViewer.sessionCode=(.*)&teamViewer.endUserUrl=(.*)")) {
            MiLog.w(TAG, "Unexpected remote control request formatting.");
            return null;
        }

        String[] teamParms = new String[2];
        // The parts are split on '&' and then on '='. Only the text between the first '=' and the
        // next '=' of each part is used.
        String[] splitParms = teamviewerCommandString.split("\\&");
        String[] cleanedSessionId = splitParms[0].split("=", -1);

        // Removes every lowercase 's' and every '-': "s123-456-789" becomes "123456789".
        cleanedSessionId[1] = cleanedSessionId[1].replace("s", "");
        cleanedSessionId[1] = cleanedSessionId[1].replaceAll("-", "");
        teamParms[0] = cleanedSessionId[1];

        String[] cleanedRemoteControlURL = splitParms[1].split("=", -1);
        String translatedURL = null;
        try {
            // Turns %XX escapes into characters and '+' into a space. If decoding fails,
            // teamParms[1] stays null.
            translatedURL = URLDecoder.decode(cleanedRemoteControlURL[1], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MiLog.e(TAG, "Unsupported Encoding detected while trying to translate the TeamViewer url");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            MiLog.e(TAG, "Malformed escape detected while trying to translate the TeamViewer url");
        }
        teamParms[1] = translatedURL;
        return teamParms;
    }

    /**
     * Keeps, in their original order, the entries that compile as regular expressions. The match
     * result is ignored, and only syntax errors cause an entry to be dropped.
     */
    public static ArrayList<String> removeInvalidRegExEntriesFromApplicationList(ArrayList<String> appList) {
        ArrayList<String> newApplist = new ArrayList<String>();
        for (String line : appList) {
            try {
                Pattern pattern = Pattern.compile(line);
                Matcher m = pattern.matcher("Dummy");
                m.matches();
                newApplist.add(line);
            } catch (PatternSyntaxException ex) {
                // Syntax error in the regular expression
            }
        }
        return newApplist;
    }

    /**
     * Returns exactly the entries that the method above drops.
     */
    public static ArrayList<String> detectInvalidRegExEntriesFromApplicationList(ArrayList<String> appList) {
        ArrayList<String> invalidRules = new ArrayList<String>();
        for (String line : appList) {
            try {
                Pattern pattern = Pattern.compile(line);
                Matcher m = pattern.matcher("Dummy");
                m.matches();
            } catch (PatternSyntaxException ex) {
                invalidRules.add(line);
            }
        }
        return invalidRules;
    }

    /**
     * input must not be null. Reports whether it contains either '*' or '?'.
     */
    public static boolean hasWildCard(String input) {
        String searchTerm = "*";
        String searchTerm2 = "?";
        return input.contains(searchTerm) || input.contains(searchTerm2);
    }
}

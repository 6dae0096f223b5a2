package com.prinevia.apprisk;

import static org.junit.Assert.assertEquals;

import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The risk bands a service score falls into, and the whitelist's TRUSTED over them. */
@RunWith(RobolectricTestRunner.class)
public class AppRiskRecordBandsTest {

    private static AppRiskRecord record(int privacy, int security) throws Exception {
        return AppRiskRecord.fromJson(new JSONObject().put("namespace", "com.example.app")
                .put("privacy_risk", privacy).put("security_risk", security));
    }

    @Test
    public void scoresFallIntoTheirBands() throws Exception {
        int[] scores = {-1, 0, 32, 33, 66, 67, 100};
        AppRiskLevel[] levels = {AppRiskLevel.UNKNOWN, AppRiskLevel.LOW, AppRiskLevel.LOW, AppRiskLevel.MEDIUM,
                AppRiskLevel.MEDIUM, AppRiskLevel.HIGH, AppRiskLevel.HIGH};
        for (int i = 0; i < scores.length; i++) {
            AppRiskRecord record = record(scores[i], scores[i]);
            assertEquals("privacy " + scores[i], levels[i], record.getPrivacyRisk());
            assertEquals("security " + scores[i], levels[i], record.getSecurityRisk());
        }
    }

    @Test
    public void whitelistingTrustsTheAppAndLiftingItRestoresTheBands() throws Exception {
        AppRiskRecord record = record(80, 10);

        record.setWhitelisted(true);
        assertEquals(AppRiskLevel.TRUSTED, record.getPrivacyRisk());
        assertEquals(AppRiskLevel.TRUSTED, record.getSecurityRisk());

        record.setWhitelisted(false);
        assertEquals(AppRiskLevel.HIGH, record.getPrivacyRisk());
        assertEquals(AppRiskLevel.LOW, record.getSecurityRisk());
    }

    @Test
    public void aPlaceholderForAWhitelistedAppIsTrusted() {
        AppRiskRecord record = AppRiskRecord.create("com.example.app", "Example", "Example Inc", true);

        assertEquals(AppRiskLevel.TRUSTED, record.getPrivacyRisk());
        assertEquals(AppRiskLevel.TRUSTED, record.getSecurityRisk());
    }

    @Test
    public void aTriggerTheLibraryDoesNotKnowYetIsLeftOutOfTheReasons() throws Exception {
        // 82 is the next characteristic number the service may send before the library knows it
        AppRiskRecord record = AppRiskRecord.fromJson(new JSONObject().put("namespace", "com.example.app")
                .put("security_triggers", new JSONArray().put(2).put(82))
                .put("privacy_triggers", new JSONArray().put(82)));

        assertEquals(1, record.getSecurityReasons(RuntimeEnvironment.getApplication()).size());
        assertEquals(0, record.getPrivacyReasons(RuntimeEnvironment.getApplication()).size());
    }
}

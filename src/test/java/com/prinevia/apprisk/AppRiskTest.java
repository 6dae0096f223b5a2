package com.prinevia.apprisk;

import com.prinevia.NativeSide;
import static com.prinevia.NativeSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.prinevia.Protocol;
import com.prinevia.RiskLookupCache;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.api.v1.apprisk.AppRisks;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import host.dataservices.DataServices;
import host.zcloud.ShadowZcloud;

/**
 * App risk through ZDetection.getAppRisks: lookups, searches and trending answered by the
 * data-services stand-in, whose URL comes in the cloud's app settings command; installed and
 * removed packages and the overall level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZcloud.class)
public class AppRiskTest {

    private Application app;
    private DataServices services;
    private AppRisks appRisks;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ShadowZcloud.reset();
        services = NativeSide.trustedDataServices(app);
        // the cloud: a login answer with the token, a collection policy that allows remote scans of
        // installed apps, and the app settings with the app risk service
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder().setType(Protocol.CommandType.GENERIC_COMMAND)
                        .setCommand(Protocol.Command.COMMAND_LOGIN_RESPONSE))
                .setRequest(Protocol.CommandRequest.newBuilder()
                        .setLoginResponse(Protocol.LoginResponse.newBuilder().setAuthToken("t0ken")))
                .build().toByteArray());
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder().setType(Protocol.CommandType.GENERIC_COMMAND)
                        .setCommand(Protocol.Command.COMMAND_UPDATE_COLLECTION_POLICY))
                .setRequest(Protocol.CommandRequest.newBuilder()
                        .setCollectionPolicy(Protocol.CollectionPolicy.newBuilder().setName("apps")
                                .addPolicies(Protocol.LocationPolicy.newBuilder()
                                        .setFrequency(Protocol.LocationPolicy.Frequency.PERIODICALLY)
                                        .setCollectionMask(1L << Protocol.LocationPolicy.DataType.INSTALLED_APPS.getNumber()))))
                .build().toByteArray());
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder().setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("c").setZcloudCommand(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS))
                .setZcloudBody(ZipsZcloud.zIPSCommand.newBuilder()
                        .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                                .setAppRiskLookupEnabled(true)
                                .setAppRiskLookupPrefixUrl(services.url("/v1/"))))
                .build().toByteArray());
        waitFor("the cloud's settings", () -> ZDetectionUrls.getUrl("APPRISK_URL").equals(services.url("/v1/"))
                && ZDetectionInternal.hasAuthToken(app)
                && !ZipsStatistics.getBooleanStat("STAT_BLOCK_REMOTE_SCAN", true));
        appRisks = ZDetection.getAppRisks(app);
        // the risk caches live as long as the process; each test starts without reports
        for (String packageName : new String[]{"com.example.flashlight", "com.example.game"}) {
            RiskLookupCache.of(app, packageName).delete();
        }
    }

    @After
    public void tearDown() {
        services.close();
    }

    private void install(String packageName) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.sourceDir = "/data/app/" + packageName + "/base.apk";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static List<String> names(List<AppRisk> risks) {
        List<String> names = new ArrayList<>();
        for (AppRisk risk : risks) {
            names.add(risk.getPackageName());
        }
        return names;
    }

    @Test
    public void lookupAsksTheServiceOnceAndThenAnswersFromTheCache() throws Exception {
        AtomicReference<AppRisk> found = new AtomicReference<>();
        AppRiskLookupResult result = new AppRiskLookupResult() {
            @Override
            public void onResult(AppRisk risk) {
                found.set(risk);
            }

            @Override
            public void onException(Exception e) {
            }
        };
        appRisks.lookup("com.example.flashlight", result).get(10, TimeUnit.SECONDS);

        assertEquals("Bright Flashlight", found.get().getAppLabel());
        assertEquals(AppRiskLevel.HIGH, found.get().getPrivacyRisk());
        assertEquals(AppRiskLevel.MEDIUM, found.get().getSecurityRisk());
        assertEquals(services.requests().toString(), 1, services.requests().size());
        assertTrue(services.requests().get(0),
                services.requests().get(0).startsWith("GET /v1/apprisk?namespace=com.example.flashlight"));

        found.set(null);
        appRisks.lookup("com.example.flashlight", result).get(10, TimeUnit.SECONDS);
        assertEquals("Torch Labs", found.get().getDeveloper());
        assertEquals(1, services.requests().size());
    }

    @Test
    public void searchAndTrendingListWhatTheServiceFinds() throws Exception {
        AtomicReference<List<AppRisk>> found = new AtomicReference<>();
        appRisks.query("flash", found::set).get(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("com.example.flashlight", "com.example.flashcards"), names(found.get()));

        appRisks.queryTrending(found::set).get(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("com.example.notes", "com.example.game", "com.example.flashlight",
                "com.example.flashcards"), names(found.get()));
    }

    @Test
    public void anInstalledRiskyAppRaisesTheOverallLevelUntilItIsRemoved() throws Exception {
        AppRisksImpl impl = (AppRisksImpl) appRisks;
        List<AppRisk> reports = new CopyOnWriteArrayList<>();
        appRisks.addListener(reports::add);
        install("com.example.game");

        impl.packageInstalled("com.example.game");

        waitFor("the report " + services.requests(), () -> reports.size() == 1);
        assertEquals("com.example.game", reports.get(0).getPackageName());
        assertEquals(AppRiskLevel.HIGH, appRisks.getOverallRiskLevel());
        assertEquals(AppRiskLevel.HIGH, impl.getCached("com.example.game").getSecurityRisk());

        shadowOf(app.getPackageManager()).removePackage("com.example.game");
        impl.packageRemoved("com.example.game");

        assertNull(impl.getCached("com.example.game"));
        assertEquals(AppRiskLevel.LOW, appRisks.getOverallRiskLevel());
    }

    @Test
    public void theDiskKeepsTheLatestRiskOfAnInstalledApp() throws Exception {
        install("com.example.game");
        for (int security : new int[]{80, 10}) {
            RiskLookupCache.of(app, "com.example.game").save(AppRiskRecord.fromJson(
                    new JSONObject().put("namespace", "com.example.game").put("security_risk", security)));
        }

        // what the next process reads back
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("com.example.game.lookup"))) {
            assertEquals(AppRiskLevel.LOW, ((AppRisk) in.readObject()).getSecurityRisk());
        }
    }
}

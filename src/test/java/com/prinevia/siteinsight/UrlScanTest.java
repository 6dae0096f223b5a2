package com.prinevia.siteinsight;

import com.prinevia.NativeSide;
import static com.prinevia.NativeSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.prinevia.Protocol;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zprotect.ZProtect;
import com.prinevia.zprotect.ZProtectConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.dataservices.DataServices;
import host.zcloud.ShadowZcloud;

/**
 * URL scans through ZDetection.scanUrl/scanUrls: the site insight service is the data-services
 * stand-in, its URL comes in the cloud's app settings command and its certificate in the detection
 * configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZcloud.class)
public class UrlScanTest {

    private static final String PHISHING = "http://login.bank-secure.example.test/verify";
    private static final String CLEAN = "http://news.example.test/today";

    private Application app;
    private DataServices services;
    private HttpServer site;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NativeSide.noManagedConfiguration(app);
        ShadowZcloud.reset();
        services = NativeSide.trustedDataServices(app);
        cloud(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                        .setSiteInsightPrefixUrl(services.url("/v1/siteinsight"))));
        cloud(ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdatePhishingPolicy(ZipsZcloud.UpdatePhishingPolicy.newBuilder().setRemoteContentInspection(true)));
        waitFor("site insight URL", () -> !ZDetectionUrls.getUrl("STAT_SITEINSIGHT_URL").isEmpty());
    }

    @After
    public void tearDown() {
        services.close();
        if (site != null) {
            site.stop(0);
        }
    }

    private static void cloud(ZipsZcloud.zips_command_names name, ZipsZcloud.zIPSCommand.Builder body) {
        Zcloud.cloudCommand(Protocol.CommandEnvelope.newBuilder()
                .setHeader(Protocol.CommandHeader.newBuilder().setType(Protocol.CommandType.ZIPS_COMMAND)
                        .setCommandId("c").setZcloudCommand(name))
                .setZcloudBody(body).build().toByteArray());
    }

    /** Runs a scan and returns {clean, phishing}. */
    private List<List<String>> scan(List<String> urls, boolean follow) throws InterruptedException {
        AtomicReference<List<List<String>>> result = new AtomicReference<>();
        ZDetection.scanUrls(urls, follow, new UrlScanResultIF() {
            @Override
            public void onResult(List<String> clean, List<String> phishing) {
                result.set(Arrays.asList(clean, phishing));
            }

            @Override
            public void onError(Exception e) {
                result.set(Arrays.asList(Collections.singletonList("error " + e), Collections.emptyList()));
            }
        });
        waitFor("scan result", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void remoteLookupFlagsTheUrlsTheServiceKnows() throws Exception {
        List<List<String>> result = scan(Arrays.asList(PHISHING, CLEAN), false);

        assertEquals(Collections.singletonList(CLEAN), result.get(0));
        assertEquals(Collections.singletonList(PHISHING), result.get(1));
        assertTrue(services.requests().get(0), services.requests().get(0).startsWith("POST /v1/siteinsight"));
    }

    @Test
    public void aUrlWithoutASchemeIsStillScanned() throws Exception {
        List<List<String>> result = scan(Arrays.asList("news.example.test/today", PHISHING), false);

        assertEquals(Collections.singletonList("news.example.test/today"), result.get(0));
        assertEquals(Collections.singletonList(PHISHING), result.get(1));
    }

    @Test
    public void whitelistsComeBeforeTheBlacklistAndTheBlacklistBeforeTheRemoteLookup() throws Exception {
        ZProtectConfig config = ZProtectConfig.createConfigWithDefaults();
        config.setPhishingBlacklist(new HashSet<>(Arrays.asList("http://user-trusted.example.test/page",
                "http://localhost/promo", "http://blocked.example.test/page")));
        config.setPhishingWhitelist(new HashSet<>(Collections.singletonList("allowed.example.test")));
        new ZProtect().updateConfiguration(config);
        app.getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE).edit()
                .putStringSet("whitelist", new HashSet<>(Collections.singletonList("user-trusted.example.test"))).commit();

        List<List<String>> result = scan(Arrays.asList("http://user-trusted.example.test/page",
                "http://localhost/promo", "http://allowed.example.test/offer", "http://blocked.example.test/page"), false);

        // the user's whitelist and the vendor's domains (the hosts of the cloud's service URLs)
        // beat the blacklist, the configured whitelist beats the service's listing, and a
        // blacklisted url never reaches the service
        assertEquals(Arrays.asList("http://user-trusted.example.test/page", "http://localhost/promo",
                "http://allowed.example.test/offer"), result.get(0));
        assertEquals(Collections.singletonList("http://blocked.example.test/page"), result.get(1));
        assertTrue(services.requests().toString(), services.requests().isEmpty());
    }

    @Test
    public void aRedirectToABlacklistedPageFlagsWhereItLands() throws Exception {
        site = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        site.createContext("/start", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/landing");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        site.createContext("/landing", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        site.start();
        ZProtectConfig config = ZProtectConfig.createConfigWithDefaults();
        config.setPhishingBlacklist(new HashSet<>(Collections.singletonList(base + "/landing")));
        new ZProtect().updateConfiguration(config);

        List<List<String>> result = scan(Collections.singletonList(base + "/start"), true);

        assertEquals(Collections.singletonList(base + "/landing"), result.get(1));
    }
}

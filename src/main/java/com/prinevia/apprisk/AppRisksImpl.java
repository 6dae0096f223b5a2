/*
 * Implements the AppRisks facade. Lookups, queries and trending queries are submitted as workers
 * to an executor supplied through setExecutorService. Install and removal events trigger lookups
 * and recompute an overall risk level held in memory: it starts at LOW and takes the privacy or
 * security level with the highest ordinal among cached reports. Registered listeners get a report
 * through lookupResultHandler only when the lookup found no cached entry and the package is still
 * installed. processWhitelistChange rewrites cached records whose TRUSTED state no longer matches
 * the whitelist.
 */
package com.prinevia.apprisk;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.prinevia.AppRiskLookupWorker;
import com.prinevia.QueryWorker;
import com.prinevia.RiskLookupCache;
import com.prinevia.TrendingWorker;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskListener;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskQueryResult;
import com.prinevia.zdetection.api.v1.apprisk.AppRisks;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AppRisksImpl implements AppRisks {

	// App level risk, held in memory only (not persisted).
	private AppRiskLevel overallRiskLevel = AppRiskLevel.LOW;
	/**
	 * Guarded by its own monitor in addListener, removeListener and onResult; the same listener is
	 * never added twice.
	 */
	private final List<AppRiskListener> listeners = new ArrayList<>();
	/**
	 * Must be set before lookup, query or queryTrending, since each submits to it directly.
	 */
	private ExecutorService executor;

    private Context context;

	// Forwards a fresh report to the registered listeners
	private final AppRiskLookupResult lookupResultHandler = new AppRiskLookupResult() {
		@Override
		public void onException(final Exception e) {
		}

		@Override
		public void onResult(final AppRisk risk) {
                // A listener must not add or remove listeners inside onReportAvailable on this
                // thread, because changing the list during iteration throws
                // ConcurrentModificationException.
                synchronized(listeners) {
                    for (final AppRiskListener l : listeners) {
                        // A null report, or a package that has since been uninstalled, is not
                        // delivered to any listener.
                        if ((risk != null) && ApkUtil.isPackageInstalled(risk.getPackageName())) {
                            l.onReportAvailable(risk);
                        }
                    }

                }
		}

	};

	public AppRisksImpl(final Context context) {
		this.context = context;
	}

	private static void log(final String tmpl, final Object... args) {
		ZLog.i("AppRisksImpl: " + tmpl, args);
	}

	@Override
	public void addListener(final AppRiskListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Returns null when RiskLookupCache has no report for the package.
	 */
	public AppRisk getCached(final String packageName) {
	    return RiskLookupCache.of(context, packageName).getRisk();
	}

	@Override
	public AppRiskLevel getOverallRiskLevel() {
		return overallRiskLevel;
	}

	/**
	 * Treated as disabled when the statistic was never set.
	 */
	public boolean isEnabled() {
		return ZipsStatistics.getBooleanStat("STAT_APPRISK_ENABLED", false);
	}


	/**
	 * Looks up the app risk information for the given package.
	 * 
	 * @param packageName
	 *            of the app
	 * @param resultHandler
	 *            call back for the lookup results.
	 * @return a future pointing to the submitted lookup.
	 */
	@Override
	public Future<List<AppRisk>> lookup(final String packageName, final AppRiskLookupResult resultHandler) {

		log("lookup: " + packageName);
		// The caller's handler is always in the list. lookupResultHandler is added only when no
		// cached report exists, so only first-time reports reach the listeners.
		final List<AppRiskLookupResult> result = new ArrayList<>();
		result.add(resultHandler);
		if(getCached(packageName) == null) {
		    // no cached report yet: also notify the registered listeners
            result.add(lookupResultHandler);
        }

		return executor.submit(new AppRiskLookupWorker(context, packageName, result));
	}

	public void packageInstalled(final String packageName) {
		log("packageInstalled: " + packageName);

		// ignore system apps, this app and white-listed apps
		if (!ZDetectionInternal.hasAuthToken(context) || !isEnabled() || ApkUtil.isSystemApp(context, packageName) || TextUtils.equals(packageName, context.getPackageName()) || ZDetectionInternal.isAppWhiteListed(packageName, ApkUtil.getApkPath(packageName))) {
			return;
		}

		// We already have a report for the package which is newer than the installation date, do nothing..
		AppRisk risk = RiskLookupCache.of(context, packageName).getRisk();
		// Skips the lookup when the cached report was parsed at or after the last install or
		// update time.
		if ((risk != null) && (risk.getReportDate() >= ApkUtil.getInstallUpdateDate(context, packageName))) {
			return;
		}


		
		// Example: a cached report with privacy 20 and security 30 gives 50. A new report with 40
		// and 30 sums to 70, which is above 50, so its levels may raise the overall level. With no
		// cached report, any sum above 0 qualifies.
		final int previousScore = (risk != null) ? (risk.getPrivacyScore() + risk.getSecurityScore()) : 0;
		lookup(packageName, new AppRiskLookupResult() {

			@Override
			public void onException(final Exception e) {
				log("\tonException: " + e);
			}

			@Override
			public void onResult(final AppRisk risk) {
				log("\tonResult: " + risk);

				final int score = (risk.getSecurityScore() + risk.getPrivacyScore());
				if (score > previousScore) {

					// This handler only ever raises the overall level and never lowers it.
					if (risk.getPrivacyRisk().ordinal() > getOverallRiskLevel().ordinal())
						setOverallRiskLevel(risk.getPrivacyRisk());

					if (risk.getSecurityRisk().ordinal() > getOverallRiskLevel().ordinal())
						setOverallRiskLevel(risk.getSecurityRisk());

				}

			}
		});

		// Stamped when the lookup is submitted, before the worker finishes.
		ZipsStatistics.setStat("STAT_APPRISK_SCAN_DATE", System.currentTimeMillis());
	}

	public void packageRemoved(String packageName) {
		log("packageRemoved: " + packageName);

		// The notification is cancelled only when a cached report was actually deleted; it is
		// looked up by the package name as its tag.
		if (RiskLookupCache.of(context, packageName).delete()) {

			// clear any notification
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (null != notificationManager) {
				notificationManager.cancel(packageName, 7338);
			}

		}

		// The cache entry is deleted even when disabled or without a token; only the recomputation
		// is skipped.
		if (!ZDetectionInternal.hasAuthToken(context) || !isEnabled()) {
			return;
		}

		refreshOverallRiskLevel();
	}

	public void processWhitelistChange() {
		log("processWhitelistChange: ");

		// requires an auth token
		if (!ZDetectionInternal.hasAuthToken(context)) {
			return;
		}

		// Only launchable packages count toward the overall level.
		List<String> launchablePackages = ApkUtil.getAllLaunchablePackages(context, false);

		// compute the overall risk level.
		setOverallRiskLevel(AppRiskLevel.LOW);

		for (String packageName : launchablePackages) {
			RiskLookupCache cache = RiskLookupCache.of(context, packageName);
			AppRisk risk = cache.getRisk();
			if (risk != null) {

				// The levels are read before the whitelist fix-up below, so the overall level
				// reflects the cache as it stood at the start of this pass.
				if (risk.getPrivacyRisk().ordinal() > getOverallRiskLevel().ordinal())
					setOverallRiskLevel(risk.getPrivacyRisk());

				if (risk.getSecurityRisk().ordinal() > getOverallRiskLevel().ordinal())
					setOverallRiskLevel(risk.getSecurityRisk());


				if (ZDetectionInternal.isAppWhiteListed(packageName, ApkUtil.getApkPath(packageName))) {

					if (risk.getSecurityRisk() != AppRiskLevel.TRUSTED || risk.getSecurityRisk() != AppRiskLevel.TRUSTED) {
						log("\t" + risk.getPackageName() + " is whitelisted now. Update the cache.");
                        // Assumes the cache returns an AppRiskRecord; any other AppRisk type
                        // throws ClassCastException on the cast. The entry is deleted and saved
                        // again with TRUSTED levels.
                        cache.delete(); // remove the current cache created with trusted = false
                        ((AppRiskRecord) risk).setWhitelisted(true);
                        cache.save(risk);
					}
				} else {
					// setWhitelisted(false) recomputes both levels from the stored scores before
					// the record is saved again.
					if (risk.getSecurityRisk() == AppRiskLevel.TRUSTED || risk.getSecurityRisk() == AppRiskLevel.TRUSTED  ) {
						log("\t" + risk.getPackageName() + " is no longer whitelisted. Update the cache.");
						cache.delete(); // remove the current cache created with trusted = true
                        ((AppRiskRecord) risk).setWhitelisted(false);
						cache.save(risk);
					}
				}

			}
		}
	}

	/**
	 * Queries a set of {@link AppRisk} entries for the given package.
	 * 
	 * @param packageName
	 *            of the application to query
	 * @param resultHandler
	 *            call back for the query results.
	 * @return a future pointing to the submitted query.
	 */
	@Override
	public Future<List<AppRisk>> query(final String packageName, final AppRiskQueryResult resultHandler) {

		log("query: " + packageName);

        return executor.submit(new QueryWorker(context, packageName, 10, resultHandler));
	}

    @Override
    public Future<?> queryTrending(final AppRiskQueryResult resultHandler) {
        log("queryTrending: ");

        TrendingWorker worker = new TrendingWorker(context, 10, resultHandler);
        return executor.submit(worker);
    }

    @Override
	public void removeListener(final AppRiskListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void setExecutorService(final ExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * Same scan as processWhitelistChange but without the whitelist fix-up. It can lower the
	 * level, for example after the only HIGH app is removed.
	 */
	private void refreshOverallRiskLevel() {
		overallRiskLevel = AppRiskLevel.LOW;
		List<String> launchablePackages = ApkUtil.getAllLaunchablePackages(context, false);
		setOverallRiskLevel(AppRiskLevel.LOW);
		for (String packageName : launchablePackages) {
			AppRisk risk = RiskLookupCache.of(context, packageName).getRisk();
			if (risk != null) {

				if (risk.getPrivacyRisk().ordinal() > getOverallRiskLevel().ordinal())
					setOverallRiskLevel(risk.getPrivacyRisk());

				if (risk.getSecurityRisk().ordinal() > getOverallRiskLevel().ordinal())
					setOverallRiskLevel(risk.getSecurityRisk());

			}
		}
	}

	/**
	 * Plain assignment; listeners are not told that the level changed.
	 */
	private void setOverallRiskLevel(final AppRiskLevel riskLevel) {
		this.overallRiskLevel = riskLevel;
	}

}

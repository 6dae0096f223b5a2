/*
 * Copies one ZConfig entry into a settings message builder when its key equals the text key of one
 * of six ZConfigs entries, setting the matching field from the entry's integer value. Five fields
 * convert that integer through the message enum's valueOf, and the polling interval takes it
 * unchanged. An unmatched key leaves the builder untouched.
 */
package com.prinevia;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class ZConfigApplier
{
	/**
	 * config.key must not be null, since each test calls equals on it. The tests are separate ifs,
	 * so every text key it equals is applied.
	 */
	public static void applyConfigSetting(ZipsZcloud.zEventSendApplicationSettings.Builder settingsBuilder, ZConfig config)
	{
		if(config.key.equals(ZConfigs.DETECTION_ENGINE_STATE.getTextKey()))
			settingsBuilder.setDetectionState(ZipsZcloud.zEventSendApplicationSettings.engine_state.valueOf(config.getValueAsInt()));

		if(config.key.equals(ZConfigs.DETECTION_MODIFIED_FROM.getTextKey()))
			settingsBuilder.setDetectionSource(ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.valueOf(config.getValueAsInt()));

		if(config.key.equals(ZConfigs.LOCAL_EVENT_DETAIL.getTextKey()))
			settingsBuilder.setLocalEventDetail(ZipsZcloud.zEventSendApplicationSettings.event_detail.valueOf(config.getValueAsInt()));

		if(config.key.equals(ZConfigs.LOCAL_EVENT_SEVERITY.getTextKey()))
			settingsBuilder.setLocalEventSeverity(ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(config.getValueAsInt()));

		// The polling interval is set from the raw integer, with no enum conversion.
		if(config.key.equals(ZConfigs.POLLING_INTERVAL.getTextKey()))
			settingsBuilder.setPollingInterval(config.getValueAsInt());

		if(config.key.equals(ZConfigs.REMOTE_EVENT_SEVERITY.getTextKey()))
			settingsBuilder.setRemoteEventSeverity(ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(config.getValueAsInt()));
	}
}

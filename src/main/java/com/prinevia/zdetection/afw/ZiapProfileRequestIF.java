package com.prinevia.zdetection.afw;

/**
 * Receives the profile asked for with EnterpriseProfileManager.requestProfile.
 */
public interface ZiapProfileRequestIF {
    void onResult(ZiapProfile profile);

    /**
     * Called instead of onResult when the other profile did not answer.
     */
    void onException(Exception e);
}

package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

import java.util.Objects;

/**
 * Snapshot of the detection state: cloud link, local engine and error, with an optional message
 * that explains the error. A new state is created for every change.
 */
public class DetectionState {
    public final ZCloudState cloudState;
    public final ZEngineState engineState;
    public final ZErrorState errorState;
    public final String errorMessage;

    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState) {
        this(cloudState, engineState, errorState, null);
    }

    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState, String errorMessage) {
        this.cloudState = cloudState;
        this.engineState = engineState;
        this.errorState = errorState;
        this.errorMessage = errorMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DetectionState)) {
            return false;
        }
        DetectionState other = (DetectionState) o;
        return cloudState == other.cloudState
                && engineState == other.engineState
                && errorState == other.errorState
                && Objects.equals(errorMessage, other.errorMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cloudState, engineState, errorState, errorMessage);
    }

    @Override
    public String toString() {
        return "DetectionState{cloudState=" + cloudState + ", engineState=" + engineState
                + ", errorState=" + errorState + ", errorMessage=" + errorMessage + "}";
    }
}

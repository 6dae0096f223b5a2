/*
 * Receives whether a mitigation is allowed; ZDD delivers it on its callback thread.
 */
package com.prinevia.zdd;

public interface MitigationCallback {
    void onMitigationResult(boolean allowed);
}

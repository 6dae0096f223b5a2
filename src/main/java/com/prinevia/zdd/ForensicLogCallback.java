/*
 * Receives tagged log text; ZDD calls it directly on the calling thread.
 */
package com.prinevia.zdd;

public interface ForensicLogCallback {
  void onForensicLog(String tag, String data);
}

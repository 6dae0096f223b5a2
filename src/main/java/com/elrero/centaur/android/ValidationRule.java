/*
 * Base profile check: validate returns VS_UNKNOWN unless overridden. Subclasses record the failure
 * or warning message in the protected fields, which are read through the getters after validate.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidationRule {

  /**
   * The value -1 means no message resource has been set.
   */
  protected int resourceId = -1;
  protected String errorText = "";
  protected String warningText = "";

  public ValidationRule() {
  }

  /**
   * virtual method. The rule subclasses should override this method.
   */
  public ProfileValidation.STATE validate(final Context context, final VpnConfiguration config) {
    return ProfileValidation.STATE.VS_UNKNOWN;
  }

  public int getMessageResourceId() {
    return this.resourceId;
  }

  public String getErrorText() {
    return this.errorText;
  }

  public String getWarningText() {
    return this.warningText;
  }
}

package com.elrero.centaur.android;

import android.content.Context;

class ValidateRoute extends ValidationRule {

  public ValidateRoute() {
    super();
  }

  @Override
  public ProfileValidation.STATE validate(final Context context, final VpnConfiguration config) {

    if (config.getIPRoutes() == null || config.getIPRoutes().size() == 0) {
      return ProfileValidation.STATE.VS_VALID;
    }

    /*
     * check that the destination for each IP route is the network address, and not a specific host
     * If successful, calling baseAddress() will not change the destination
     */
    for (VpnRoute route : config.getIPRoutes()) {
      if (!route.destination.equals(route.baseAddress())) {
        this.errorText = "Route " + route;
        return ProfileValidation.STATE.VS_ERROR;
      }
    }

    return ProfileValidation.STATE.VS_VALID;
  }
}

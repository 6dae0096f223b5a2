package com.elrero.centaur.android;

/**
 * Gives the relay threads the configuration currently in force.
 */
public interface IVPNConfigHolder {

    VpnConfiguration getVpnConfig();
}

/*
 * Wraps a VpnConfiguration so that it can travel in a Parcel as one Serializable object.
 * writeToParcel and the Parcel constructor mirror each other, and CREATOR lets the platform
 * rebuild instances.
 */
package com.elrero.centaur.android;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnConfigParcel implements Parcelable {

  private VpnConfiguration config;

  public VpnConfigParcel() {

  }

  public VpnConfigParcel(Parcel in) {
    this.config = (VpnConfiguration) in.readSerializable();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public VpnConfiguration getConfig() {
    return config;
  }

  public void setConfig(VpnConfiguration cfg) {
    this.config = cfg;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The configuration goes through Java serialization, so every object it holds must be
    // Serializable for the write to succeed.
    dest.writeSerializable(this.config);
  }

  public static final Parcelable.Creator<VpnConfigParcel> CREATOR = new Creator<VpnConfigParcel>() {

    @Override
    public VpnConfigParcel createFromParcel(Parcel source) {
      return new VpnConfigParcel(source);
    }

    @Override
    public VpnConfigParcel[] newArray(int size) {
      return new VpnConfigParcel[size];
    }
  };

}

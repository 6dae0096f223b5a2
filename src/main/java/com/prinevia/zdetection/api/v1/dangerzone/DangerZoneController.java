package com.prinevia.zdetection.api.v1.dangerzone;

import android.net.wifi.WifiInfo;

/**
 * Unused-member warnings are suppressed for the whole interface.
 */
@SuppressWarnings("unused")
public interface DangerZoneController {

   /**
    * Requests the DangerZone points inside a rectangle.
    *
    * @param northEast the north-east corner of the rectangle.
    * @param southWest the south-west corner of the rectangle.
    * @param listener  receives the result of the request.
    */
   void getPointsByBounds(DangerZoneLocation northEast, DangerZoneLocation southWest, DangerZoneRequestListener listener);

   /**
    * Checks whether the provided wifi is considered dangerous.
    */
   void checkWiFi(WifiInfo wifiInfo, DangerZoneRequestListener listener);

   /**
    * @return the proximity mode request flag.
    **/
   boolean getRequestProximityMode();

   /**
    * @param value the proximity mode request flag.
    */
   void setRequestProximityMode(boolean value);

   /**
    * @return the connected mode request flag.
    */
   boolean getRequestConnectMode();


   /**
    * @param value true for connected mode to be requested.
    */
   void setRequestConnectMode(boolean value);


   /**
    * @return the flag specifying if the calling application is the primary profile.
    */
   boolean getIsPrimaryProfile();

   /**
    * Sets the flag indicating that this is the primary profile application.
    */
   void setIsPrimaryProfile(boolean value);

  /**
    * @param listener the callback for publishing the DangerZone Results
    *
    */
   void setListener(DangerZoneListener listener);

   /**
    * Starts the DangerZone controller.
    */
   void start();

   /**
    * Stops the DangerZone controller.
    */
   void stop();
}

/*
 * Checked exception holding a message and a boolean flag fixed at construction.
 */
package com.elrero.centaur.android;

public class RelayThreadException extends Exception {
  public final boolean isSentrySocket;

  public RelayThreadException( boolean b, String msg ) {
    super( msg );
    isSentrySocket = b;
  }
}

package com.elrero.centaur.android;

import android.content.Context;

import com.elrero.common.MiLog;
import com.elrero.common.utils.DateUtils;
import com.prinevia.zdetection.api.v1.ZLogEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 *  Monitor module that polls the MTD engine log entries to find blocked phishing sites
 */
public final class TrackBlockedSites {
    /**
     * Tag written on every log line from the polling thread and its start and stop markers.
     */
    private static final String TAG = "BlockedSites";
    private static final int TRACKFREQMSEC = 5000;

    private Date lastDate;       // Date of the last log entry processed
    private Thread thread;       // background thread doing the monitoring.  null if monitoring not active yet.
    /**
     * List that can be used in dialogs to display all phishing sites blocked so far.
     */
    private ArrayList<String> currentList = new ArrayList<String>();
    private Context context;     // context, needed for sending phishing alerts into the log

    /**
     * Creates a instance of the tracker
     * @param cx  Android context, needed for putting phishing alerts into the log
     */
    public TrackBlockedSites( Context cx ) {
        this.context = cx;
    }

    /**
     * Start a background monitoring thread
     */
    public void startTracking() {
        // Calling start again while a thread exists does nothing, so there is never more than one
        // poller.
        if( thread != null )
            return;

        this.thread = new Thread("TRACK" ) {
            public void run() {
                try {
                    MiLog.d(TAG, "START_THREAD" + "|" + "TRACK" + "|" + android.os.Process.myTid());

                    // The first pass reads the entries already in the log without alerting (see
                    // process for which it lists), so nothing already there raises an alert.
                    process( false );      // skip the immediate entries

                    //noinspection InfiniteLoopStatement
                    while(true) {
                        process( true );
                        // Polls every 5000 ms, so a blocked site can take up to about five seconds
                        // to be alerted.
                        Thread.sleep(TRACKFREQMSEC);
                    }
                } catch( InterruptedException e ) {
                    MiLog.v( TAG, "wait interrupted");
                    MiLog.d(TAG, "STOP_THREAD" + "|" + "TRACK" + "|" + android.os.Process.myTid());
                }
            }
        };
        thread.start();
    }

    /**
     * Stops the background monitoring thread
     */
    public void stopTracking() {
        if( thread != null ) {
            Thread old = thread;
            old.interrupt();
            thread = null;
            try {
                old.join();
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
            // Resetting lastDate makes a later start re-seed from the log. currentList is kept
            // across restarts.
            lastDate = null;
        }
    }

    /**
     * Do one Polling of the log and optionally push the found phishing attempts into the intent log
     * @param alert true to push into intent log, false to only record the entries found
     */
    public void process( boolean alert ) {
        try {
            List<ZLogEntry> list = MIMTDManager.getLogs( context );
            if( lastDate == null && ( list.isEmpty() || currentList.isEmpty() ) )
                lastDate = new Date( 0 );      // nothing listed yet: every entry is new

            // Walks from the last element towards the first. lastDate only moves forward, so an
            // entry is handled only if it is strictly newer than every entry seen before it.
            // Entries with an equal timestamp are skipped.
            ListIterator<ZLogEntry> it = list.listIterator( list.size() );
            StringBuilder entireBody = new StringBuilder();
            while( it.hasPrevious() ) {
                ZLogEntry entry = it.previous();

                // After a stop with sites already listed, the first entry visited only seeds
                // lastDate and is not recorded.
                if( lastDate == null ) {
                    lastDate = entry.getRawDate();
                } else if( lastDate.before(entry.getRawDate())) {
                    lastDate = entry.getRawDate();

                    String logText = String.format("%s ", MiLog.logInUTC ? DateUtils.formatUTCTime(entry.getRawDate().getTime()) : DateUtils.formatLocalTime(entry.getRawDate().getTime()));
                    // Entries without the marker text still advance lastDate, so they are never
                    // looked at again.
                    if( entry.getBody().indexOf( "Phishing Code" ) >= 0 ) {
                        logText += entry.getBody();
                        synchronized( currentList ) {
                            currentList.add( logText );
                        }
                        if( alert ) {
                            // Puts a newline between bodies only, never at the start.
                            if( entireBody.toString().length() > 0 )
                                entireBody.append("\n");
                            entireBody.append(entry.getBody());
                            MiLog.v(TAG, logText );
                        }
                    }
                }
            }
            // Sends at most one combined alert per poll, and none when nothing new matched.
            if( alert && entireBody.toString().length() > 0 ) {
                MIMTDManager.sendPhishingAlert(R.string.mtd_track_phishing_alert, entireBody.toString(), context );
            }
        } catch( Exception e ) {
            // Any failure, including from getLogs, skips this poll only. The thread keeps running.
            MiLog.v( TAG, "process error " + e );
        }
    }

    /**
     * Accesses the current list of all phishing sites blocked so far.   This is a snapshot copy of the internally
     * managed list taken at the time of the call
     * @return current list of phishing blocks so far
     */
    public ArrayList<String> getCurrentList() {
        synchronized( currentList ) {
            return new ArrayList<String>( currentList );
        }
    }
}

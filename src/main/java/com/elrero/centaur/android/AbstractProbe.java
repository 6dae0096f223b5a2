/*
 * Detects a dead tunnel by sending probes on a socket after a quiet period and reporting failure
 * to listeners. The owner calls startProbe repeatedly. The first call arms a task on the shared
 * executor, which reschedules itself every intvSec seconds while counting numOfTry down.
 * matchProbePacket records the time of each inbound packet and shallProbe compares it to idleSec,
 * so any reply between probes cancels the chain. Later startProbe calls inspect the latest future
 * and turn an exhausted count or a send error into onProbeFailed.
 */
package com.elrero.centaur.android;

import com.elrero.common.MiLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractProbe implements ProbeInterface {

	private static final String TAG = "AbstractProbe";

	/**
	 * One thread is shared by every probe instance, so probe sends from all sockets run one after
	 * another.
	 */
	protected static final ScheduledThreadPoolExecutor S_PROBE_EXEC = new ScheduledThreadPoolExecutor(1);
	private static final int P_VER_IPV_4 = 4;

	public static final int MSEC = 1000; // ms

	protected String tag;

	protected SocketTunnelInterface sock;
	protected transient long lastReceived;
	/**
	 * Holds milliseconds despite the name: the constructor multiplies IdleMs by 1000, so 30
	 * becomes 30000, matching the millisecond difference in shallProbe.
	 */
	protected int idleSec; // ms
	protected int intvSec;
	protected int count;
	/**
	 * Seconds of silence after which startProbe reports failure at once instead of probing.
	 */
	protected int limitReset;

	/**
	 * Probes left in the current chain; startProbe sets it to count and each send decrements it.
	 */
	private int numOfTry;

	private ArrayList<Listener> listeners = new ArrayList<>();
	/**
	 * Latest pending or finished run; null means no chain is active, and each send replaces it
	 * with the next scheduled run.
	 */
	private volatile Future<Integer> probeFuture;

	public AbstractProbe(SocketTunnelInterface sock, int IdleMs, int IntvSec, int CountMax, int LimitReset) {
		this.sock = sock;
		tag = sock.getTag().toString();
		idleSec = IdleMs * MSEC;
		intvSec = IntvSec;
		count = CountMax;
		limitReset = LimitReset;
		lastReceived = System.currentTimeMillis();
	}

	protected abstract ByteBuffer getProbePacket(int numOfTry, String ownerName);	

	@Override
	public Integer call() throws Exception {
		if (!shallProbe()) {
			MiLog.d(tag, "Cancel probe #" + numOfTry + " since got inbound packet again");
			probeFuture = null;
			fireProbeCancelled();
			return numOfTry;
		}

		// Reached after count sends with no inbound packet: count 3 sends #3, #2 and #1, and the
		// fourth run lands here.
		if (numOfTry == 0) {
			MiLog.i(tag, "Closing sock due to all probe packets are lost");
			probeFuture = null;
			fireProbeFailed();
			return numOfTry;
		}

		if (MiLog.isVerboseEnabled() && MiLog.logTraffic != MiLog.TV_OFF) {
			MiLog.v(tag, "Sending probe packet #" + numOfTry);
		}

		ByteBuffer buffer;
		buffer = getProbePacket(numOfTry, null);
		// Turns the subclass's filled buffer for reading, with limit at the written length and
		// position 0, so the subclass must leave position at the end of its data.
		buffer.flip();
		if (GlobalState.isTrafficCaptureOn()) {
			if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
				MiLog.v(tag, "pcap " + buffer.remaining() + " b " + RelayThread.TrafficDirection.TUN_TO_SENTRY);
			}
			// Writing the capture may move the position; restoring it keeps the full packet for
			// sock.probe.
			int pos = buffer.position();
			MiLog.writePCAPPacket(P_VER_IPV_4, buffer, buffer.remaining(), true);
			((Buffer) buffer).position(pos);
		}
		int ret = sock.probe(buffer);
		if (ret < 0) {
			IOException e = new IOException("Sending probes failure, wrote bytes : " + ret);
			MiLog.i(tag, "Sending probe packets failed: " + e);
			// Throwing ends the chain without rescheduling; startProbe later sees it as an
			// ExecutionException and fires failure.
			throw e;
		}
		probeFuture = S_PROBE_EXEC.schedule(this, intvSec, TimeUnit.SECONDS);
		if (MiLog.isVerboseEnabled() && MiLog.logTraffic != MiLog.TV_OFF) {
			MiLog.v(tag, "Scheduled the next probe " + intvSec + " seconds later.");
		}
		// Post-decrement returns the number just sent, e.g. 3, and leaves 2 for the next run.
		return numOfTry--;
	}

	@Override
	public void startProbe() {
		// check if any probe is in async task
		Future<Integer> future = probeFuture;
		if (future == null) {
			// Seconds since the last inbound packet; if this exceeds limitReset (e.g. 150 against
			// 120), the link is reported failed without sending probes.
			long diffRecv = (System.currentTimeMillis() - lastReceived)/MSEC;
			if ( (diffRecv) > limitReset) {
				MiLog.d(tag, "Idle for too long:  " + diffRecv + " force reconnect");
				probeFuture = null;
				fireProbeFailed();
				return;
			}
			MiLog.d(tag, "Start probe since " + diffRecv + " seconds passed after last inbound packet");
			numOfTry = count;
			probeFuture = S_PROBE_EXEC.submit(this);
			// notify listeners
			fireProbeStarted();
		} else {
			if (future.isDone()) {
				int finishedTry = -1;
				try {
					finishedTry = future.get();
					if (finishedTry == 0) {
						MiLog.i(tag, "Closing sock since all probe packets are lost");
						probeFuture = null;
						fireProbeFailed();
					} else if (MiLog.isVerboseEnabled() && MiLog.logTraffic != MiLog.TV_OFF) {
						MiLog.v(tag, "Has executed probe packet #" + finishedTry);						
					}

				} catch (CancellationException e) {
					MiLog.d(tag, "Probe has been cancelled");
					probeFuture = null;
				} catch (InterruptedException e) {
					MiLog.d(tag, "Probe has been interrupted");
					probeFuture = null;
				} catch (ExecutionException e) {
					MiLog.reportException(tag, e.getCause());
					MiLog.i(tag, "Closing sock since sending probe packets failed: " + e.getCause());
					probeFuture = null;
					fireProbeFailed();
				}
			} else if (MiLog.isVerboseEnabled() && MiLog.logTraffic != MiLog.TV_OFF) {
				MiLog.v(tag, "Has already been in pending of probe packets");
			}
		}
	}

	@Override
	public boolean shallProbe() {
		if(MiLog.isVerboseEnabled() && MiLog.logTraffic == MiLog.TV_ALL)MiLog.v(TAG, "probe "+(System.currentTimeMillis() - lastReceived));
		return (System.currentTimeMillis() - lastReceived) >= idleSec; 
	}
	
	@Override
	public void cancelProbe() {
	}

	@Override
	public boolean matchProbePacket(ByteBuffer packet) {
		// any inbound packet counts: just track the last received time
		lastReceived = System.currentTimeMillis();
		return true;
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	private void fireProbeStarted() {
		for (Listener listener : listeners) {
			listener.onProbeStarted(sock.getTag());
		}
	}

	private void fireProbeCancelled() {
		for (Listener listener : listeners) {
			listener.onProbeCancelled(sock.getTag());
		}
	}

	private void  fireProbeFailed() {
		for (Listener listener : listeners) {
			listener.onProbeFailed(sock.getTag());
		}
	}

}

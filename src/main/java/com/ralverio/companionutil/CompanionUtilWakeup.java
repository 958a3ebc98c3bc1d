/*
 * Sends on one background thread per started run. The datagram bytes and the target address are
 * fixed once at the start. The thread then resends until the volatile flag drops. Start and stop
 * share that flag under the object's lock, so a start while a run is active does nothing.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Wakes a console in standby: sends it, over UDP once a second until stopped, the text
 * "COMPANION_WAKEUP" and a line "account-id:ACCOUNT_ID". That the console woke is seen by the
 * discovery.
 */
class CompanionUtilWakeup {
	private static final String TAG = CompanionUtilWakeup.class.getSimpleName();

	static final String WAKEUP_REQUEST = "COMPANION_WAKEUP";
	/**
	 * Milliseconds the sender sleeps between two datagrams.
	 */
	private static final int INTERVAL = 1000;

	private final String mIpAddress;
	private final int mPort;
	private final String mAccountId;
	/**
	 * Volatile so the sender thread sees stopWakeup's write without taking the object's lock.
	 */
	private volatile boolean mRunning = false;

	CompanionUtilWakeup(String ipAddress, int port, String accountId) {
		mIpAddress = ipAddress;
		mPort = port;
		mAccountId = accountId;
	}

	synchronized void startWakeup() {
		if (mRunning) {
			return;
		}
		mRunning = true;
		// Built before the thread starts, so one run always sends the same bytes. For example,
		// account id "A" gives "COMPANION_WAKEUP\naccount-id:A\n" in UTF-8.
		final byte[] request = (WAKEUP_REQUEST + "\naccount-id:" + mAccountId + "\n").getBytes(Charset.forName("UTF-8"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					InetAddress target = InetAddress.getByName(mIpAddress);
					// The stop is seen only at this check, so the thread ends after the current
					// sleep, at most one interval later.
					while (mRunning) {
						socket.send(new DatagramPacket(request, request.length, target, mPort));
						Thread.sleep(INTERVAL);
					}
				} catch (IOException e) {
					CompanionUtilLogUtil.w(TAG, "wakeup: " + e);
				} catch (InterruptedException e) {
					CompanionUtilLogUtil.w(TAG, "wakeup interrupted");
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		}, TAG).start();
	}

	synchronized void stopWakeup() {
		mRunning = false;
	}
}

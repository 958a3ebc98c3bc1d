package com.ralverio.companionutil;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Searches the local network for consoles over UDP and reports each console found, changed or
 * lost to its callback, handed over on the main thread, where its callers start it.
 * <p>
 * The search goes to CompanionUtilManager.mBroadCastAddress when it is set, else to the Wi-Fi's
 * broadcast address (255.255.255.255 on an emulator), port PORT, once a second. It is the text
 * "COMPANION_SEARCH" and one line "title-id:ID" per title of the caller's game. A console answers
 * with lines "key:value": guid, name, port (of its session), status (1 running, 2 standby); its
 * address is the answer's source address.
 */
class CompanionUtilDiscovery {
	private static final String TAG = CompanionUtilDiscovery.class.getSimpleName();

	static final int PORT = 9750;
	static final String SEARCH_REQUEST = "COMPANION_SEARCH";
	private static final int SEARCH_INTERVAL = 1000;
	/** A console that doesn't answer this long is lost. */
	private static final int LOST_TIME = 5000;
	/** While a console wakes up it may be silent for longer. */
	private static final int LOST_TIME_WAKEUP = 60000;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int ADD = 0, CHANGE = 1, DELETE = 2;

	private final boolean mIsEmulator;
	private final String mBroadcastAddress;
	private ICompanionUtilDiscoveryCallback mCallback;
	private volatile int mSearchMode = 0;
	private volatile boolean mRunning = false;
	private DatagramSocket mSocket;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	CompanionUtilDiscovery(boolean isEmulator, String broadcastAddress) {
		mIsEmulator = isEmulator;
		mBroadcastAddress = broadcastAddress;
	}

	void setCallback(ICompanionUtilDiscoveryCallback callback) {
		mCallback = callback;
	}

	/**
	 * @param mode 0 normal, 1 a console is being woken up, 2 a session was started after it
	 */
	void setSearchMode(int mode) {
		mSearchMode = mode;
	}

	boolean isDiscovery() {
		return mRunning;
	}

	/**
	 * @return false when there is no address to search or no socket
	 */
	synchronized boolean startDiscovery(ArrayList<String> titleIdList) {
		if (mRunning) {
			return true;
		}
		final InetAddress target;
		final DatagramSocket socket;
		try {
			String address = getTargetAddress();
			if (address == null) {
				return false;
			}
			target = InetAddress.getByName(address);
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(SEARCH_INTERVAL / 2);
		} catch (IOException e) {
			CompanionUtilLogUtil.w(TAG, "startDiscovery: " + e);
			return false;
		}
		StringBuilder request = new StringBuilder(SEARCH_REQUEST).append('\n');
		if (titleIdList != null) {
			for (String titleId : titleIdList) {
				request.append("title-id:").append(titleId).append('\n');
			}
		}
		final byte[] requestBytes = request.toString().getBytes(UTF8);
		mSocket = socket;
		mRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				search(socket, target, requestBytes);
			}
		}, TAG).start();
		return true;
	}

	synchronized void stopDiscovery() {
		mRunning = false;
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

	private String getTargetAddress() {
		if (mBroadcastAddress != null) {
			return mBroadcastAddress;
		}
		String wifi = mCallback.getWifiIpAddress();
		if (wifi != null && wifi.indexOf(',') >= 0) {
			return wifi.substring(wifi.indexOf(',') + 1);
		}
		return mIsEmulator ? "255.255.255.255" : null;
	}

	private void search(DatagramSocket socket, InetAddress target, byte[] request) {
		Map<String, CompanionUtilServerData> servers = new HashMap<String, CompanionUtilServerData>();
		Map<String, Long> lastSeen = new HashMap<String, Long>();
		byte[] buffer = new byte[2048];
		long nextSearch = 0;
		while (mRunning) {
			try {
				long now = System.currentTimeMillis();
				if (now >= nextSearch) {
					socket.send(new DatagramPacket(request, request.length, target, PORT));
					nextSearch = now + SEARCH_INTERVAL;
				}
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(answer);
					CompanionUtilServerData server = parseAnswer(answer);
					if (server != null && mRunning) {
						lastSeen.put(server.getGuid(), System.currentTimeMillis());
						CompanionUtilServerData known = servers.put(server.getGuid(), server);
						if (known == null) {
							report(socket, ADD, server);
						} else if (isChanged(known, server)) {
							report(socket, CHANGE, server);
						}
					}
				} catch (SocketTimeoutException e) {
					// nothing this time
				}
				long lostTime = mSearchMode == 1 ? LOST_TIME_WAKEUP : LOST_TIME;
				Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator();
				while (it.hasNext() && mRunning) {
					Map.Entry<String, Long> entry = it.next();
					if (System.currentTimeMillis() - entry.getValue() > lostTime) {
						it.remove();
						report(socket, DELETE, servers.remove(entry.getKey()));
					}
				}
			} catch (IOException e) {
				if (mRunning) {
					CompanionUtilLogUtil.w(TAG, "search: " + e);
				}
				break;
			}
		}
	}

	/**
	 * Hands a console over to the callback on the main thread, unless the search of the socket
	 * has been stopped by then.
	 */
	private void report(final DatagramSocket socket, final int event, final CompanionUtilServerData server) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mSocket != socket) {
					return;
				}
				if (event == ADD) {
					mCallback.addServer(server);
				} else if (event == CHANGE) {
					mCallback.changeServer(server);
				} else {
					mCallback.deleteServer(server);
				}
			}
		});
	}

	/**
	 * Compares what the console answers; the screens set the error fields of the records they
	 * were given.
	 */
	private static boolean isChanged(CompanionUtilServerData known, CompanionUtilServerData server) {
		return !(String.valueOf(known.getName()).equals(String.valueOf(server.getName()))
				&& known.getIpAddress().equals(server.getIpAddress())
				&& known.getPort() == server.getPort() && known.getStatus() == server.getStatus());
	}

	/**
	 * @return the console of the answer, or null when it isn't one
	 */
	private static CompanionUtilServerData parseAnswer(DatagramPacket answer) {
		String text = new String(answer.getData(), answer.getOffset(), answer.getLength(), UTF8);
		Map<String, String> fields = new HashMap<String, String>();
		for (String line : text.split("\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		try {
			String guid = fields.get("guid");
			if (guid == null) {
				return null;
			}
			return new CompanionUtilServerData(guid, fields.get("name"), answer.getAddress().getHostAddress(),
					Integer.parseInt(fields.get("port")), Integer.parseInt(fields.get("status")));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

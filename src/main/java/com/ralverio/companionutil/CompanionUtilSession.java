/*
 * Runs one TCP session with a console. startSession spawns a thread that connects, queues the
 * login request, then reads packets in a loop and hands each to the callback by id. Requests from
 * any thread go through send, which queues the packet's bytes on a single-thread executor that
 * writes them in order. mStopped and mSocket are shared by the reader, the writer and callers.
 * endSession sets mStopped once under the object's lock, so socketCloseCallback hears of the end
 * once, whether stopSession, a read or write error, or the console ended it. The reader and
 * endSession call mCallback without a null check, so setCallback has to come before startSession.
 */
package com.ralverio.companionutil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The TCP session with a console: connects, logs in with the stored account and application
 * info, sends each request, and hands each packet the console sends to the callback, on the
 * session's own thread. The end of the socket, unless stopSession ended it, is reported by
 * socketCloseCallback.
 */
class CompanionUtilSession {
	private static final String TAG = CompanionUtilSession.class.getSimpleName();

	/**
	 * Milliseconds given to Socket.connect. With no connection after 10 s, connect throws and the
	 * session ends through the IOException path.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	/** No packet of the session is longer. */
	private static final int MAX_PACKET_SIZE = 0x10000;

	private final String mIpAddress;
	private final int mPort;
	private ICompanionUtilSessionCallback mCallback;
	/** Requests are written in order on one thread, never on the caller's. */
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();
	/**
	 * Set by the reader thread before connecting, so a stop during the connect closes this socket
	 * too.
	 */
	private volatile Socket mSocket;
	/**
	 * Volatile because the reader, the sender and callers each read it. It goes only from false to
	 * true, inside endSession.
	 */
	private volatile boolean mStopped = false;

	CompanionUtilSession(String ipAddress, int port) {
		mIpAddress = ipAddress;
		mPort = port;
	}

	void setCallback(ICompanionUtilSessionCallback callback) {
		mCallback = callback;
	}

	/**
	 * Returns at once; connecting and reading happen on a new thread named by TAG.
	 */
	void startSession() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runSession();
			}
		}, TAG).start();
	}

	/** Closes the session; its close is reported as when the console closes it. */
	void stopSession() {
		endSession();
	}

	boolean isSocketAlive() {
		// Reads the volatile field once so that all three checks see the same socket.
		Socket socket = mSocket;
		return !mStopped && socket != null && socket.isConnected() && !socket.isClosed();
	}

	void retryLogin() {
		// Builds a new request from the stores, so a PIN or pass code stored since the last try is
		// sent.
		sendLoginRequest();
	}

	void gameBoot(ArrayList<String> titleIdList) {
		try {
			// A packet that can't be built is only logged, and nothing is sent.
			send(new CompanionUtilPacketBootRequest2(0, 0, titleIdList));
		} catch (CompanionUtilPacketCreateException e) {
			CompanionUtilLogUtil.e(TAG, "gameBoot " + e.getMessage());
		}
	}

	void gameBoot2(Object packet) {
		// The caller passes a built packet. Any other type throws ClassCastException on the
		// caller's thread.
		send((CompanionUtilPacket) packet);
	}

	void bootDialogCancel2(Object packet) {
		send((CompanionUtilPacket) packet);
	}

	void gameBootReset() {
		// A header-only request: its size equals SIZE_HEADER, and only the id tells the console
		// what is asked.
		send(new CompanionUtilPacket(CompanionUtilPacket.SIZE_HEADER, CompanionUtilPacket.ID_BOOT_RESET));
	}

	void standbyRequest() {
		send(new CompanionUtilPacket(CompanionUtilPacket.SIZE_HEADER, CompanionUtilPacket.ID_STANDBY_REQUEST));
	}

	void standbyResetRequest() {
		send(new CompanionUtilPacket(CompanionUtilPacket.SIZE_HEADER, CompanionUtilPacket.ID_STANDBY_RESET));
	}

	void remoteControlRequest(Object packet) {
		send((CompanionUtilPacket) packet);
	}

	void oskStart() {
		send(new CompanionUtilPacket(CompanionUtilPacket.SIZE_HEADER, CompanionUtilPacket.ID_OSK_START));
	}

	void oskChgStr(Object packet) {
		send((CompanionUtilPacket) packet);
	}

	void oskControl(Object packet) {
		send((CompanionUtilPacket) packet);
	}

	void logout() {
		send(new CompanionUtilPacket(CompanionUtilPacket.SIZE_HEADER, CompanionUtilPacket.ID_LOGOUT_REQUEST));
	}

	void sendClientStatus() {
		send(new CompanionUtilPacket(CompanionUtilPacket.SIZE_HEADER, CompanionUtilPacket.ID_CLIENT_STATUS));
	}

	void commentViewerStartRequest(Object packet) {
		send((CompanionUtilPacket) packet);
	}

	void commentViewerEvent(Object packet) {
		send((CompanionUtilPacket) packet);
	}

	void commentViewerSendComment(Object packet) {
		send((CompanionUtilPacket) packet);
	}

	private void runSession() {
		try {
			Socket socket = new Socket();
			mSocket = socket;
			socket.connect(new InetSocketAddress(mIpAddress, mPort), CONNECT_TIMEOUT);
			// If stopSession ran while connecting, the close is already reported. Logging in is
			// skipped, and the endSession call in finally returns at once.
			if (mStopped) {
				return;
			}
			// The login is only queued here; the sender thread writes it while this thread starts
			// reading.
			sendLoginRequest();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[CompanionUtilPacket.SIZE_HEADER];
			while (!mStopped) {
				in.readFully(header);
				// The first header int is the whole packet length, header included, read
				// little-endian. For example, a 12-byte logout result leaves 12 - SIZE_HEADER
				// bytes to read after the header.
				int size = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
				// A length below the header or above 65536 ends the session rather than allocating
				// for it or misreading the stream.
				if (size < CompanionUtilPacket.SIZE_HEADER || size > MAX_PACKET_SIZE) {
					throw new IOException("bad packet size " + size);
				}
				byte[] packet = new byte[size];
				// The header is copied in so that each packet class sees the full packet at its
				// own offsets, with the id at 4.
				System.arraycopy(header, 0, packet, 0, header.length);
				in.readFully(packet, header.length, size - header.length);
				// Callbacks run on this thread, so a slow callback delays reading the next packet.
				dispatch(ByteBuffer.wrap(packet));
			}
		} catch (IOException e) {
			// readFully throws EOFException when the console closes the stream. That and any other
			// I/O error end the loop here.
			CompanionUtilLogUtil.i(TAG, "session end: " + e);
		} finally {
			// endSession follows, so the callback hears of the end even when the loop ended by an
			// error rather than by stopSession.
			closeSocket();
			endSession();
		}
	}

	/** The first call closes the socket and reports the close; a later one does nothing. */
	private void endSession() {
		// The lock makes the check and set one step when the reader's finally and stopSession
		// race. Only the first caller goes on.
		synchronized (this) {
			if (mStopped) {
				return;
			}
			mStopped = true;
		}
		// After shutdown, a later execute throws RejectedExecutionException. Writes already queued
		// still run but return early on mStopped.
		mSender.shutdown();
		closeSocket();
		// Runs on whichever thread ended the session: the reader thread or the thread that called
		// stopSession.
		mCallback.socketCloseCallback();
	}

	/**
	 * Hands a received packet to the callback by its id; a packet of an unknown id or of the wrong
	 * size is logged and skipped.
	 */
	private void dispatch(ByteBuffer bb) {
		// The id is the header's second int. Setting little-endian here also sets the order of the
		// buffer handed to the packet constructor.
		int id = bb.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
		try {
			switch (id) {
			case CompanionUtilPacket.ID_LOGIN_RESULT:
				mCallback.loginResultCallback(new CompanionUtilPacketLoginResult(bb));
				break;
			case CompanionUtilPacket.ID_LOGOUT_RESULT:
				mCallback.logoutResultCallback(new CompanionUtilPacketLogoutResult(bb));
				break;
			case CompanionUtilPacket.ID_BOOT_RESULT:
				mCallback.bootResultCallback(new CompanionUtilPacketBootResult(bb));
				break;
			case CompanionUtilPacket.ID_BOOT_RESULT2:
				mCallback.bootResult2Callback(new CompanionUtilPacketBootResult2(bb));
				break;
			case CompanionUtilPacket.ID_STANDBY_RESULT:
				mCallback.standbyResultCallback(new CompanionUtilPacketStandbyResult(bb));
				break;
			case CompanionUtilPacket.ID_OSK_START_RESULT:
				mCallback.oskStartResultCallback(new CompanionUtilPacketOSKStartResult(bb));
				break;
			case CompanionUtilPacket.ID_OSK_CHANGE_STRINGS:
				mCallback.oskChangeStringsCallback(new CompanionUtilPacketOSKChangeStrings(bb));
				break;
			case CompanionUtilPacket.ID_OSK_CONTROL:
				mCallback.oskControlCallback(new CompanionUtilPacketOSKControl(bb));
				break;
			case CompanionUtilPacket.ID_HTTPD_STATUS:
				mCallback.httpdStatusCallback(new CompanionUtilPacketHttpdStatus(bb));
				break;
			case CompanionUtilPacket.ID_SCREEN_STATUS:
				mCallback.screenStatusCallback(new CompanionUtilPacketScreenStatus(bb));
				break;
			case CompanionUtilPacket.ID_SERVER_STATUS:
				mCallback.serverStatusCallback(new CompanionUtilPacketServerStatus(bb));
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_START_RESULT:
				mCallback.commentViewerStartResultCallback(new CompanionUtilPacketCommentViewerStartResult(bb));
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT:
				mCallback.commentViewerNewCommentCallback(new CompanionUtilPacketCommentViewerNewComment(bb));
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT_HALF:
				mCallback.commentViewerNewCommentHalfCallback(new CompanionUtilPacketCommentViewerNewCommentHalf(bb));
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_EVENT:
				mCallback.commentViewerEventCallback(new CompanionUtilPacketCommentViewerEvent(bb));
				break;
			default:
				CompanionUtilLogUtil.w(TAG, "unknown packet id " + id);
				break;
			}
		} catch (CompanionUtilPacketCreateException e) {
			// A size or id mismatch in the packet constructor skips only this packet, and the
			// session goes on.
			CompanionUtilLogUtil.w(TAG, "bad packet id " + id + ": " + e.getMessage());
		}
	}

	/**
	 * The login request of the stored account, application info and PIN or pass code.
	 */
	private void sendLoginRequest() {
		CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
		CompanionUtilStoreApplicationInfo info = CompanionUtilStoreApplicationInfo.getInstance();
		// With no signed-in account, an empty id is sent instead of null.
		String accountId = account.getAccountId();
		try {
			send(new CompanionUtilPacketLoginRequest(info.getInfo(), accountId == null ? "" : accountId,
					info.getName(), info.getOsVersion(), info.getModelName(),
					account.getPassCode(), account.getPinCode()));
		} catch (CompanionUtilPacketCreateException e) {
			CompanionUtilLogUtil.e(TAG, "login request: " + e.getMessage());
			// Closing the socket makes the reader's next read fail, which ends the session and
			// reports the close.
			closeSocket();
		}
	}

	private void send(final CompanionUtilPacket packet) {
		// Checked early to avoid queuing after the end. The task checks again, because the session
		// can end while the task waits.
		if (mStopped) {
			return;
		}
		final byte[] bytes = packet.getBytes();
		try {
			mSender.execute(new Runnable() {
			@Override
			public void run() {
				Socket socket = mSocket;
				// A send queued before runSession set the socket finds null here and is dropped.
				if (socket == null || mStopped) {
					return;
				}
				try {
					OutputStream out = socket.getOutputStream();
					out.write(bytes);
					out.flush();
				} catch (IOException e) {
					CompanionUtilLogUtil.w(TAG, "send: " + e);
					// A failed write closes the socket, so the reader fails too and the session
					// ends through endSession.
					closeSocket();
				}
			}
			});
		} catch (RejectedExecutionException e) {
			// Thrown when endSession shut the sender down between the mStopped check and execute;
			// the packet is dropped.
			CompanionUtilLogUtil.w(TAG, "send after the session stopped");
		}
	}

	private void closeSocket() {
		// Reached from several paths; closing an already closed socket has no effect.
		Socket socket = mSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				CompanionUtilLogUtil.w(TAG, "close: " + e);
			}
		}
	}
}

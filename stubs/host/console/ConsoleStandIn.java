/*
 * Stand-in for a game console on the local network, as the console companion library
 * (com.ralverio.companionutil) reaches it: a plain server on loopback (127.0.0.1) only, with JDK
 * sockets. It answers the discovery search (UDP, the library's port 9750) with its guid, name,
 * session port and status; wakes from rest mode on a wake-up request of a registered account (UDP
 * port 987, when this process may bind it); accepts the session (TCP, a free port), asks for the
 * PIN shown on its screen on a device's first login and then for the user's passcode, registers
 * the device, boots the title asked for (first reporting an obstructing application, which the
 * user confirms or cancels), and answers logout. It opens its keyboard for the companion with the
 * text of the field it has, takes the companion's changes and closes the keyboard on enter or
 * close; goes to rest and back on request (keeping the session); sets its screen to the remote
 * control status asked; tells its web server's (httpd) status to a client that reports its own;
 * and runs a comment viewer that acknowledges events and shows each comment sent as a new one.
 * The wire is the one CompanionUtilPacket lays out.
 * Its state is set by its caller (a test); what it was sent is kept in record().
 */
package console;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConsoleStandIn implements Closeable {
    public static final String HOST = "127.0.0.1";
    public static final int DISCOVERY_PORT = 9750;
    public static final int WAKEUP_PORT = 987;

    // Packet ids of the session.
    static final int LOGIN_REQUEST = 30;
    static final int LOGIN_RESULT = 31;
    static final int LOGOUT_REQUEST = 32;
    static final int LOGOUT_RESULT = 33;
    static final int BOOT_REQUEST2 = 36;
    static final int BOOT_RESULT2 = 37;
    static final int BOOT_DIALOG_CANCEL2 = 39;
    static final int STANDBY_REQUEST = 40;
    static final int STANDBY_RESET = 41;
    static final int STANDBY_RESULT = 42;
    static final int RC_STATUS = 43;
    static final int OSK_START = 44;
    static final int OSK_START_RESULT = 45;
    static final int OSK_CHANGE_STRINGS = 46;
    static final int OSK_CONTROL = 47;
    static final int HTTPD_STATUS = 48;
    static final int SCREEN_STATUS = 49;
    static final int CLIENT_STATUS = 50;
    static final int COMMENT_VIEWER_START_REQUEST = 51;
    static final int COMMENT_VIEWER_START_RESULT = 52;
    static final int COMMENT_VIEWER_NEW_COMMENT = 53;
    static final int COMMENT_VIEWER_EVENT = 55;
    static final int COMMENT_VIEWER_SEND_COMMENT = 56;

    // Login results.
    public static final int LOGIN_OK = 0;
    public static final int LOGIN_NEED_PIN = 20;
    public static final int LOGIN_NEED_PASSCODE = 22;
    public static final int LOGIN_WRONG_PIN = 23;
    public static final int LOGIN_WRONG_PASSCODE = 24;
    // Boot results.
    public static final int BOOT_OK = 0;
    public static final int BOOT_NOT_STARTED = 12;
    public static final int BOOT_OBSTRUCTED = 31;

    private final String guid;
    private final String name;
    private String pinCode = "12345678";
    private String passCode;
    private boolean resting;
    private int wakeMillis;
    private boolean waking;
    private final Set<String> registered = new HashSet<>();
    private final Map<String, String> titles = new LinkedHashMap<>();
    private String runningTitleId;
    private String runningAppName;
    private int obstructionType = 1;
    private int dialogIds;
    private int pendingDialogId;
    private String keyboardText = "";
    private int screenStatus;
    private int httpdPort;
    private final List<String> record = new ArrayList<>();

    private DatagramSocket discoverySocket;
    private DatagramSocket wakeupSocket;
    private ServerSocket sessionServer;
    private volatile Socket session;
    private volatile OutputStream sessionOut;
    private volatile boolean closed;

    public ConsoleStandIn(String guid, String name) {
        this.guid = guid;
        this.name = name;
    }

    /** The number the console shows to register a new device. */
    public synchronized ConsoleStandIn setPinCode(String pinCode) {
        this.pinCode = pinCode;
        return this;
    }

    /** The passcode of the console's user; null for none. */
    public synchronized ConsoleStandIn setPassCode(String passCode) {
        this.passCode = passCode;
        return this;
    }

    /** A device of this account was registered before. */
    public synchronized ConsoleStandIn registerDevice(String accountId) {
        registered.add(accountId);
        return this;
    }

    public synchronized ConsoleStandIn installTitle(String titleId, String titleName) {
        titles.put(titleId, titleName);
        return this;
    }

    /** An application runs that must be closed (type 1, 2) or suspended (type 3) before a boot. */
    public synchronized ConsoleStandIn runApplication(String appName, int obstructionType) {
        this.runningTitleId = null;
        this.runningAppName = appName;
        this.obstructionType = obstructionType;
        return this;
    }

    /** At rest, a wake-up request wakes the console after wakeMillis. */
    public synchronized ConsoleStandIn setResting(boolean resting, int wakeMillis) {
        this.resting = resting;
        this.wakeMillis = wakeMillis;
        return this;
    }

    /** The text of the field the console's keyboard opens with. */
    public synchronized ConsoleStandIn setKeyboardText(String text) {
        this.keyboardText = text;
        return this;
    }

    /** The console's web server listens on this port; 0: it doesn't run. */
    public synchronized ConsoleStandIn setHttpdPort(int port) {
        this.httpdPort = port;
        return this;
    }

    /** The console's user types into its open keyboard: the companion is sent the new text. */
    public void typeOnKeyboard(String text) throws IOException {
        ByteBuffer b = packet(OSK_CHANGE_STRINGS, 1032);
        synchronized (this) {
            keyboardText = text;
            put(b, 8, text);
        }
        write(b);
    }

    public synchronized boolean isResting() {
        return resting;
    }

    public synchronized String getRunningTitleId() {
        return runningTitleId;
    }

    /** What the console was sent, in order: "search", "wakeup ACCOUNT", "login ...", "boot ...", ... */
    public synchronized List<String> record() {
        return new ArrayList<>(record);
    }

    public int getSessionPort() {
        return sessionServer.getLocalPort();
    }

    public ConsoleStandIn start() throws IOException {
        InetAddress host = InetAddress.getByName(HOST);
        sessionServer = new ServerSocket(0, 1, host);
        discoverySocket = new DatagramSocket(new InetSocketAddress(host, DISCOVERY_PORT));
        try {
            wakeupSocket = new DatagramSocket(new InetSocketAddress(host, WAKEUP_PORT));
            thread("wakeup", this::serveWakeup);
        } catch (IOException e) {
            wakeupSocket = null; // a privileged port: this console then stays at rest
        }
        thread("discovery", this::serveDiscovery);
        thread("session", this::serveSessions);
        return this;
    }

    /** The console ends the session, as when it is turned off. */
    public void dropSession() throws IOException {
        Socket s = session;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void close() {
        closed = true;
        discoverySocket.close();
        if (wakeupSocket != null) {
            wakeupSocket.close();
        }
        try {
            sessionServer.close();
            dropSession();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private synchronized void log(String event) {
        record.add(event);
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, "console-" + name);
        t.setDaemon(true);
        t.start();
    }

    private void serveDiscovery() {
        byte[] buf = new byte[2048];
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discoverySocket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("COMPANION_SEARCH")) {
                    continue;
                }
                String answer;
                synchronized (this) {
                    if (!record.contains("search")) {
                        record.add("search");
                    }
                    answer = "guid:" + guid + "\nname:" + name + "\nport:" + getSessionPort()
                            + "\nstatus:" + (resting ? 2 : 1) + "\n";
                }
                byte[] a = answer.getBytes(StandardCharsets.UTF_8);
                discoverySocket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveWakeup() {
        byte[] buf = new byte[512];
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                wakeupSocket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String account = field(text, "account-id");
                synchronized (this) {
                    if (text.startsWith("COMPANION_WAKEUP") && resting && !waking && registered.contains(account)) {
                        record.add("wakeup " + account);
                        waking = true;
                        thread("waking", this::wake);
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void wake() {
        try {
            Thread.sleep(wakeMillis);
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            resting = false;
            waking = false;
        }
    }

    private static String field(String text, String key) {
        for (String line : text.split("\n")) {
            if (line.startsWith(key + ":")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return null;
    }

    private void serveSessions() {
        while (!closed) {
            try (Socket s = sessionServer.accept()) {
                session = s;
                serve(s);
            } catch (IOException e) {
                // the session ended
            }
            if (session != null) {
                session = null;
                log("closed");
            }
        }
    }

    private void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        sessionOut = s.getOutputStream();
        boolean loggedIn = false;
        while (true) {
            byte[] header = new byte[8];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int size = h.getInt(0);
            byte[] packet = new byte[size];
            System.arraycopy(header, 0, packet, 0, 8);
            in.readFully(packet, 8, size - 8);
            ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            switch (h.getInt(4)) {
                case LOGIN_REQUEST: {
                    int result = login(text(b, 16, 64), text(b, 368, 16), text(b, 8, 4));
                    loggedIn = result == LOGIN_OK;
                    write(packet(LOGIN_RESULT, 16).putInt(8, result));
                    break;
                }
                case BOOT_REQUEST2: {
                    if (loggedIn) {
                        List<String> ids = new ArrayList<>();
                        for (int i = 0; i < b.getInt(16); i++) {
                            ids.add(text(b, 20 + i * 16, 16));
                        }
                        write(boot(b.getInt(8), ids));
                    }
                    break;
                }
                case BOOT_DIALOG_CANCEL2:
                    synchronized (this) {
                        record.add("boot-cancel " + b.getInt(8));
                        pendingDialogId = 0;
                    }
                    break;
                case LOGOUT_REQUEST:
                    log("logout");
                    loggedIn = false;
                    write(packet(LOGOUT_RESULT, 12));
                    break;
                case OSK_START: {
                    ByteBuffer r = packet(OSK_START_RESULT, 1036);
                    synchronized (this) {
                        record.add("osk open " + keyboardText);
                        put(r, 12, keyboardText);
                    }
                    write(r);
                    break;
                }
                case OSK_CHANGE_STRINGS:
                    synchronized (this) {
                        keyboardText = text(b, 8, 1024);
                        record.add("osk text " + keyboardText);
                    }
                    break;
                case OSK_CONTROL:
                    // 0 enters the text, 1 closes without; either way the keyboard closes (1).
                    log((b.getInt(8) == 0 ? "osk enter " : "osk close ") + keyboardText());
                    write(packet(OSK_CONTROL, 12).putInt(8, 1));
                    break;
                case STANDBY_REQUEST:
                case STANDBY_RESET:
                    synchronized (this) {
                        resting = h.getInt(4) == STANDBY_REQUEST;
                        record.add(resting ? "standby" : "standby-reset");
                    }
                    write(packet(STANDBY_RESULT, 12));
                    break;
                case RC_STATUS:
                    synchronized (this) {
                        screenStatus = b.getInt(8);
                        record.add("rc-status " + screenStatus);
                    }
                    write(packet(SCREEN_STATUS, 12).putInt(8, screenStatus));
                    break;
                case CLIENT_STATUS: {
                    ByteBuffer r = packet(HTTPD_STATUS, 48);
                    synchronized (this) {
                        record.add("client-status");
                        r.putInt(8, httpdPort == 0 ? 0 : 1).putInt(12, httpdPort);
                    }
                    write(r);
                    break;
                }
                case COMMENT_VIEWER_START_REQUEST:
                    log("comment-viewer start");
                    write(packet(COMMENT_VIEWER_START_RESULT, 12));
                    break;
                case COMMENT_VIEWER_EVENT:
                    log("comment-viewer event " + b.getInt(8));
                    write(packet(COMMENT_VIEWER_EVENT, 12).putInt(8, b.getInt(8)));
                    break;
                case COMMENT_VIEWER_SEND_COMMENT: {
                    String comment = text(b, 8, 512);
                    log("comment " + comment);
                    ByteBuffer r = packet(COMMENT_VIEWER_NEW_COMMENT, 520);
                    put(r, 8, comment);
                    write(r);
                    break;
                }
                default:
                    log("packet " + h.getInt(4));
            }
        }
    }

    private synchronized String keyboardText() {
        return keyboardText;
    }

    /** Sends a packet on the session; the serving thread and the caller's typing both send. */
    private void write(ByteBuffer packet) throws IOException {
        OutputStream out = sessionOut;
        synchronized (out) {
            out.write(packet.array());
            out.flush();
        }
    }

    private synchronized int login(String account, String pin, String pass) {
        record.add("login account=" + account + " pin=" + pin + " pass=" + pass);
        if (!registered.contains(account)) {
            if (pin.isEmpty()) {
                return LOGIN_NEED_PIN;
            }
            if (!pin.equals(pinCode)) {
                return LOGIN_WRONG_PIN;
            }
            registered.add(account);
            return passCode == null ? LOGIN_OK : LOGIN_NEED_PASSCODE;
        }
        if (passCode == null) {
            return LOGIN_OK;
        }
        if (pass.isEmpty()) {
            return LOGIN_NEED_PASSCODE;
        }
        return pass.equals(passCode) ? LOGIN_OK : LOGIN_WRONG_PASSCODE;
    }

    private synchronized ByteBuffer boot(int dialogId, List<String> ids) {
        record.add("boot dialog=" + dialogId + " " + ids);
        ByteBuffer r = packet(BOOT_RESULT2, 420);
        if (runningAppName != null && runningTitleId == null) {
            if (dialogId == 0 || dialogId != pendingDialogId) {
                pendingDialogId = ++dialogIds;
                r.putInt(8, BOOT_OBSTRUCTED).putInt(12, obstructionType).putInt(16, pendingDialogId);
                put(r, 20, runningAppName);
                return r;
            }
            runningAppName = null;
        }
        pendingDialogId = 0;
        for (String id : ids) {
            if (titles.containsKey(id)) {
                runningTitleId = id;
                runningAppName = titles.get(id);
                r.putInt(8, BOOT_OK);
                put(r, 276, id);
                put(r, 292, runningAppName);
                return r;
            }
        }
        r.putInt(8, BOOT_NOT_STARTED);
        return r;
    }

    private static ByteBuffer packet(int id, int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(0, size).putInt(4, id);
    }

    private static void put(ByteBuffer b, int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, b.array(), at, bytes.length);
    }

    private static String text(ByteBuffer b, int at, int length) {
        int end = at;
        while (end < at + length && b.get(end) != 0) {
            end++;
        }
        return new String(b.array(), at, end - at, StandardCharsets.UTF_8);
    }
}

// Stand-in for the classroom sync server (the relay that socket.ServiceManager connects to at
// Config.screenSyncHostIP:screenSyncHostPort), which can't be had here. It runs on loopback, keeps
// rooms and their members, gives every connection a UID and keeps a member's UID for a while after
// its connection drops so that it can reconnect, decides who sends and who receives in a room, and
// relays the sender's messages to the room. Every answer is computed from the request and what the
// server holds. The codes are the app's own table in GlobalSetting.
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.utility.GlobalSetting.ErrorCode;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;

/**
 * The classroom sync relay on 127.0.0.1 (frames: see SyncFrame). Rooms are set up with addRoom;
 * members are the connections.
 * <p>
 * Session (answers go as the item type of the request, with the code of the request's family:
 * ScreenSync codes for a screenSyncMessage* request, Connection codes for a connectionMessage*
 * one; what the server starts itself goes in the family of the client's RequestVerification):
 * <ul>
 * <li>on connect: SetUID with a new UID;</li>
 * <li>RequestVerification (option: the sync version, an 8-byte double): ConnectionCheckTimeOut
 * (int32 seconds) while checks are on (setConnectionCheckTimeOut), then a ConnectionCheck (option:
 * int32 serial) every third of that time, which the client echoes. A connection from which
 * nothing came for longer than the time out is closed and its member kept. A ConnectionCheck the
 * server gets only counts as a sign of life: the app echoes every check it gets, so echoing one
 * back would never end;</li>
 * <li>UpdateInfo (&lt;UserInfo&gt;&lt;Account/&gt;[&lt;UserName/&gt;]&lt;Device/&gt;&lt;/UserInfo&gt;):
 * stores the user; answers SetUID;</li>
 * <li>RequestReconnection(UID): a UID the server still keeps takes this connection over, with its
 * room and state (a connection it still had is closed): SetUID with that UID and, in a room,
 * SetSyncState. A UID it does not know: ErrorCode reconnectionRequestUIDNotFound, then SetUID with
 * the connection's own UID;</li>
 * <li>RequestEnterRoom(room ID): InfoLost before any UpdateInfo; else the member enters the room
 * (leaving the one it was in) and gets SetSyncState. A room that does not exist changes nothing;
 * the member gets SetSyncState of the state it keeps;</li>
 * <li>RequestLeaveRoom: the member leaves its room; SetSyncState 0;</li>
 * <li>GetRoomInfoWithAccount(account): &lt;MeetingList&gt;&lt;Meeting RoomID RoomName BeginTime/&gt;…
 * &lt;/MeetingList&gt;, every room, without a server address (the rooms are on this server);</li>
 * <li>RequestSyncInfo (code connectionMessageRequestSyncInfo in either item type):
 * &lt;SyncInfo RoomID RoomName&gt;&lt;Member UID Account UserName Device State="Sender|Receiver"
 * Host="true|false"/&gt;…&lt;/SyncInfo&gt; of the member's room, &lt;SyncInfo/&gt; outside a room;</li>
 * <li>RequestSyncState (int32 1 = grant / 2 = revoke, then the target's UID), obeyed from the
 * room's host only: grant makes the target the sender (the sender before receives), revoke of the
 * sender gives sending back to the host;</li>
 * <li>RequestObserve (the target's UID), obeyed from the host only: the host watches the target,
 * whose messages then reach the host too; an empty or unknown UID, or the host's own, ends
 * watching;</li>
 * <li>CloseConnection: the member leaves for good and its UID is forgotten; the socket stays
 * open until the client closes it.</li>
 * </ul>
 * SetSyncState option: int32 state (0 = not syncing, 1 = sender, 2 = receiver), int32 host (1/0),
 * int32 observed (1/0). The member that asked always gets one; every other member whose state
 * changed gets one. The first member to enter a room with no host becomes its host and sender, the
 * others receive; when the host leaves, the member that has been in the room longest is host; when
 * the sender leaves, the host sends.
 * <p>
 * Relaying: ScreenSync (other than the session codes and requests), BookSync, ApplicationSync,
 * BrowserSync (other than requests) and MediaStream (Start/StopDestopCapture) items of the room's
 * sender go to every other member of the room; those of a watched member go to the members
 * watching it; anybody else's are dropped. NoteSyncDrawingData (the two-person drawing board, on
 * which both draw) goes from any member to every other member of the room. The relayed frame keeps
 * the items it came with, and gets a UID item (the sender) and a BookName item (the book the
 * sender last named in OpenBook; RetuenBookcase clears it). Requests (ScreenSync RequestPageIndex
 * … RequestScreenshot, BrowserSync RequestURL and RequestBrowserScroll, MediaStream
 * RequestDestopCapture) go with a UID item (who asks) and without a book name to the member the
 * asker watches, else to the room's sender, which answers them by sending.
 * <p>
 * UDP (getUdpPort(), 127.0.0.1; not the TCP port, because ServiceManager binds its own UDP socket
 * locally at Config.screenSyncHostPort): a datagram is one whole frame, at most 8192 bytes.
 * HolePunching + UID records where the member's datagrams go; Video or Audio + UID is passed on as
 * it came to the other members of the member's room; desktop capture parts (UdpSplitInfo,
 * DestopCaptureImage, UID) go where that member's TCP messages go. A datagram without a UID counts
 * for the member that sent from that address before. A member that has not punched gets its
 * datagrams at the address of its TCP connection and the relay's TCP port, where ServiceManager's
 * UDP socket listens.
 * <p>
 * A member whose connection drops is kept, with its room and state, for 120 seconds.
 */
public class SyncRelayServer {
	private static final String LOOPBACK = "127.0.0.1";
	/** how long the UID, room and state of a dropped connection are kept for RequestReconnection */
	private static final int UID_KEEP_SECONDS = 120;
	private static final int MAX_DATAGRAM = 65536;
	private static final String TIME_FORMAT = "yyyy/MM/dd HH:mm";
	private static final int[] NOT_SYNCING = { 0, 0, 0 };

	/** the session commands of sync version 1.6 and later */
	private static final EnumSet<ScreenSyncMessage> CONNECTION_FAMILY = EnumSet.of(
			ScreenSyncMessage.connectionMessageRequestVerification, ScreenSyncMessage.connectionMessageUpdateInfo,
			ScreenSyncMessage.connectionMessageRequestEnterRoom, ScreenSyncMessage.connectionMessageRequestLeaveRoom,
			ScreenSyncMessage.connectionMessageGetRoomInfoWithAccount, ScreenSyncMessage.connectionMessageRequestReconnection,
			ScreenSyncMessage.connectionMessageRequestSyncState, ScreenSyncMessage.connectionMessageSetSyncState,
			ScreenSyncMessage.connectionMessageRequestObserve, ScreenSyncMessage.connectionMessageRequestSyncInfo,
			ScreenSyncMessage.connectionMessageConnectionCheck, ScreenSyncMessage.connectionMessageConnectionCheckTimeOut,
			ScreenSyncMessage.connectionMessageInfoLost, ScreenSyncMessage.connectionMessageCloseConnection);
	/** session commands, answered by the server: the ScreenSync ones and CONNECTION_FAMILY */
	private static final EnumSet<ScreenSyncMessage> SESSION = EnumSet.of(
			ScreenSyncMessage.screenSyncMessageRequestVerification, ScreenSyncMessage.screenSyncMessageUpdateInfo,
			ScreenSyncMessage.screenSyncMessageRequestEnterRoom, ScreenSyncMessage.screenSyncMessageRequestLeaveRoom,
			ScreenSyncMessage.screenSyncMessageGetRoomInfoWithAccount, ScreenSyncMessage.screenSyncMessageRequestReconnection,
			ScreenSyncMessage.screenSyncMessageRequestSyncState, ScreenSyncMessage.screenSyncMessageSetSyncState,
			ScreenSyncMessage.screenSyncMessageRequestObserve, ScreenSyncMessage.screenSyncMessageConnectionCheck,
			ScreenSyncMessage.screenSyncMessageConnectionCheckTimeOut, ScreenSyncMessage.screenSyncMessageInfoLost,
			ScreenSyncMessage.screenSyncMessageCloseConnection);
	static {
		SESSION.addAll(CONNECTION_FAMILY);
	}
	/** requests a receiver sends to the sender, which answers them */
	private static final EnumSet<ScreenSyncMessage> REQUESTS = EnumSet.of(
			ScreenSyncMessage.screenSyncMessageRequestPageIndex, ScreenSyncMessage.screenSyncMessageRequestBookNote,
			ScreenSyncMessage.screenSyncMessageRequestBookName, ScreenSyncMessage.screenSyncMessageRequestPlayedAnimations,
			ScreenSyncMessage.screenSyncMessageRequestScaleMothBoard, ScreenSyncMessage.screenSyncMessageRequestScrollMotherBoard,
			ScreenSyncMessage.screenSyncMessageRequestScaleAndScrollMotherBoard, ScreenSyncMessage.screenSyncMessageRequestScreenshot,
			ScreenSyncMessage.browserSyncMessageRequestURL, ScreenSyncMessage.browserSyncMessageRequestBrowserScroll,
			ScreenSyncMessage.streamSyncMessageRequestDestopCapture);

	private ServerSocket serverSocket = null;
	private DatagramSocket udpSocket = null;
	private ExecutorService executor = null;
	private ScheduledExecutorService timer = null;
	private int port = -1;
	private int udpPort = -1;
	private int connectionCheckTimeOut = 30;

	// room ID -> room, in the order added
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	// UID -> member, connected or kept
	private final Map<String, Member> members = new HashMap<String, Member>();
	private final Set<Connection> connections = new LinkedHashSet<Connection>();

	private static class Room {
		final String id;
		String name;
		final Date beginTime = new Date();
		/** in the order they entered */
		final List<Member> members = new ArrayList<Member>();
		Member host = null;
		Member sender = null;

		Room(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private static class Member {
		final String uid = UUID.randomUUID().toString();
		boolean hasInfo = false;
		String account = "";
		String userName = "";
		String device = "";
		/** null while the member is kept after its connection dropped */
		Connection connection = null;
		long disconnectedAt = 0;
		Room room = null;
		/** the member of the room this one (the host) watches */
		Member observing = null;
		/** the book the member last named in OpenBook */
		String bookName = null;
		SocketAddress udpAddress = null;
	}

	private static class Connection {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
		Future<?> writer = null;
		Member member = null;
		/** true: the client speaks the Connection codes of sync version 1.6 and later */
		boolean connectionFamily = true;
		volatile long lastReceived = System.currentTimeMillis();
		int checkTimeOut = 0;
		int checkSerial = 0;
		ScheduledFuture<?> checkTask = null;
		volatile boolean closed = false;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			this.out = socket.getOutputStream();
		}

		void send(byte[] frame) {
			if (!closed)
				outgoing.add(frame);
		}

		void close() {
			closed = true;
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
			if (writer != null)
				writer.cancel(true);
			if (checkTask != null)
				checkTask.cancel(false);
		}
	}

	/**
	 * Starts listening on 127.0.0.1 at port for TCP (0 lets the system choose) and at a port the
	 * system chooses for UDP, and returns this server.
	 */
	public SyncRelayServer start(int port) throws IOException {
		InetAddress loopback = InetAddress.getByName(LOOPBACK);
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(loopback, port));
		udpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
		this.port = serverSocket.getLocalPort();
		this.udpPort = udpSocket.getLocalPort();
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "SyncRelayServer");
			thread.setDaemon(true);
			return thread;
		});
		timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "SyncRelayServer-timer");
			thread.setDaemon(true);
			return thread;
		});
		final ServerSocket listening = serverSocket;
		final DatagramSocket receiving = udpSocket;
		executor.execute(() -> acceptLoop(listening));
		executor.execute(() -> udpLoop(receiving));
		return this;
	}

	/** The TCP port, the value for Config.screenSyncHostPort. */
	public int getPort() {
		return port;
	}

	/** The UDP port for media and hole punching. */
	public int getUdpPort() {
		return udpPort;
	}

	public void stop() {
		List<Connection> open;
		synchronized (this) {
			open = new ArrayList<Connection>(connections);
			connections.clear();
			members.clear();
			for (Room room : rooms.values()) {
				room.members.clear();
				room.host = null;
				room.sender = null;
			}
		}
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			// closed already
		}
		if (udpSocket != null)
			udpSocket.close();
		for (Connection connection : open)
			connection.close();
		if (timer != null)
			timer.shutdownNow();
		if (executor != null)
			executor.shutdownNow();
		serverSocket = null;
		udpSocket = null;
		timer = null;
		executor = null;
	}

	/**
	 * Adds a room (or renames the room with that ID). Its begin time is now.
	 */
	public synchronized void addRoom(String id, String name) {
		Room room = rooms.get(id);
		if (room != null)
			room.name = name;
		else
			rooms.put(id, new Room(id, name));
	}

	/**
	 * The ConnectionCheckTimeOut sent to clients that verify from now on, in seconds; 0 sends no
	 * checks. 30 at first.
	 */
	public synchronized void setConnectionCheckTimeOut(int seconds) {
		connectionCheckTimeOut = Math.max(0, seconds);
	}

	/**
	 * Closes the connections of the members logged in with this account, as a network that fails
	 * on their side does; the members are kept for RequestReconnection.
	 */
	public void dropConnections(String account) {
		List<Connection> dropped = new ArrayList<Connection>();
		synchronized (this) {
			for (Connection connection : connections) {
				if (connection.member != null && connection.member.account.equals(account))
					dropped.add(connection);
			}
		}
		for (Connection connection : dropped)
			connection.close();
	}

	// ------------------------------------------------------------- used by SoapService

	/**
	 * The rooms as a MeetingList (the form GetConferenceData.parseRoomList reads); withServer adds
	 * this relay's address to each room.
	 */
	synchronized String getMeetingListXml(boolean withServer) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		StringBuilder xml = new StringBuilder("<MeetingList>");
		for (Room room : rooms.values()) {
			xml.append("<Meeting RoomID=\"").append(SoapService.escape(room.id))
					.append("\" RoomName=\"").append(SoapService.escape(room.name))
					.append("\" BeginTime=\"").append(format.format(room.beginTime)).append('"');
			if (withServer && port != -1)
				xml.append(" SyncServer_IP=\"").append(LOOPBACK).append("\" SyncServer_port=\"").append(port).append('"');
			xml.append("/>");
		}
		return xml.append("</MeetingList>").toString();
	}

	// ------------------------------------------------------------- connections

	private void acceptLoop(ServerSocket listening) {
		while (!listening.isClosed()) {
			Socket socket;
			try {
				socket = listening.accept();
			} catch (IOException e) {
				continue;
			}
			Connection connection;
			try {
				socket.setTcpNoDelay(true);
				connection = new Connection(socket);
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException closed) {
					// closed already
				}
				continue;
			}
			try {
				synchronized (this) {
					connections.add(connection);
					Member member = new Member();
					members.put(member.uid, member);
					member.connection = connection;
					connection.member = member;
					connection.send(new SyncFrame().addText(MessageDataType.messageDataTypeSetUID, member.uid).toBytes());
				}
				connection.writer = executor.submit(() -> writeLoop(connection));
				executor.execute(() -> readLoop(connection));
			} catch (RejectedExecutionException e) {
				connection.close();
			}
		}
	}

	private void writeLoop(Connection connection) {
		try {
			while (!connection.closed) {
				byte[] frame = connection.outgoing.take();
				connection.out.write(frame);
				connection.out.flush();
			}
		} catch (InterruptedException | IOException e) {
			// the connection ends
		} finally {
			connection.close();
		}
	}

	private void readLoop(Connection connection) {
		try {
			SyncFrame frame;
			while ((frame = SyncFrame.read(connection.in)) != null) {
				synchronized (this) {
					connection.lastReceived = System.currentTimeMillis();
					handleFrame(connection, frame);
				}
			}
		} catch (IOException e) {
			// the connection ends
		} finally {
			disconnected(connection);
		}
	}

	/**
	 * The connection has ended: its member is kept for UID_KEEP_SECONDS, unless another connection
	 * has taken it over or it has left for good.
	 */
	private synchronized void disconnected(Connection connection) {
		connection.close();
		if (!connections.remove(connection))
			return;
		final Member member = connection.member;
		if (member == null || member.connection != connection)
			return;
		member.connection = null;
		final long since = System.currentTimeMillis();
		member.disconnectedAt = since;
		ScheduledExecutorService scheduler = timer;
		if (scheduler == null)
			return;
		try {
			scheduler.schedule(() -> expire(member, since), UID_KEEP_SECONDS, TimeUnit.SECONDS);
		} catch (RejectedExecutionException e) {
			// the server is stopping
		}
	}

	private synchronized void expire(Member member, long since) {
		if (member.connection == null && member.disconnectedAt == since && members.get(member.uid) == member)
			removeMember(member);
	}

	/**
	 * A ConnectionCheck every third of the time out; a connection silent for longer than the time
	 * out is closed.
	 */
	private void startChecks(final Connection connection) {
		long period = Math.max(1, connection.checkTimeOut * 1000L / 3);
		ScheduledExecutorService scheduler = timer;
		if (scheduler == null)
			return;
		try {
			connection.checkTask = scheduler.scheduleAtFixedRate(() -> check(connection), period, period, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			// the server is stopping
		}
	}

	private synchronized void check(Connection connection) {
		if (connection.closed)
			return;
		if (System.currentTimeMillis() - connection.lastReceived > connection.checkTimeOut * 1000L) {
			connection.close();
			return;
		}
		connection.checkSerial++;
		tell(connection, ScreenSyncMessage.screenSyncMessageConnectionCheck, ScreenSyncMessage.connectionMessageConnectionCheck,
				SyncFrame.intBytes(connection.checkSerial));
	}

	// ------------------------------------------------------------- frames

	private void handleFrame(Connection connection, SyncFrame frame) {
		Member member = connection.member;
		if (member == null)
			return;
		boolean hasRequest = false;
		boolean hasContent = false;
		boolean hasDrawing = false;
		for (SyncFrame.Item item : frame.items) {
			MessageDataType type = item.getDataType();
			if (type == null)
				continue;
			switch (type) {
			case messageDataTypeScreenSyncMessage:
			case messageDataTypeConnectionMessage:
			case messageDataTypeBrowserSyncMessage:
			case messageDataTypeMediaStreamMessage:
				ScreenSyncMessage message = item.getMessage();
				if (SESSION.contains(message)) {
					handleSession(connection, member, item, message);
					// a reconnection or a close changes the member of the connection
					member = connection.member;
					if (member == null)
						return;
				} else if (REQUESTS.contains(message)) {
					hasRequest = true;
				} else {
					hasContent = true;
				}
				break;
			case messageDataTypeNoteSyncDrawingData:
				hasDrawing = true;
				hasContent = true;
				break;
			case messageDataTypeBookSyncMessage:
			case messageDataTypeApplicationSyncMessage:
				hasContent = true;
				break;
			default:
				break;
			}
		}
		if (hasRequest)
			forwardRequest(member, frame);
		else if (hasContent)
			relay(member, frame, hasDrawing);
	}

	private void handleSession(Connection connection, Member member, SyncFrame.Item request, ScreenSyncMessage message) {
		switch (message) {
		case screenSyncMessageRequestVerification:
		case connectionMessageRequestVerification:
			verify(connection, message);
			break;
		case screenSyncMessageUpdateInfo:
		case connectionMessageUpdateInfo:
			updateInfo(connection, member, request);
			break;
		case screenSyncMessageRequestReconnection:
		case connectionMessageRequestReconnection:
			reconnect(connection, member, request);
			break;
		case screenSyncMessageRequestEnterRoom:
		case connectionMessageRequestEnterRoom:
			enterRoom(connection, member, request);
			break;
		case screenSyncMessageRequestLeaveRoom:
		case connectionMessageRequestLeaveRoom:
			leaveRoom(connection, member, request);
			break;
		case screenSyncMessageGetRoomInfoWithAccount:
		case connectionMessageGetRoomInfoWithAccount:
			reply(connection, request, ScreenSyncMessage.screenSyncMessageGetRoomInfoWithAccount,
					ScreenSyncMessage.connectionMessageGetRoomInfoWithAccount, getMeetingListXml(false).getBytes(StandardCharsets.UTF_8));
			break;
		case connectionMessageRequestSyncInfo:
			reply(connection, request, ScreenSyncMessage.connectionMessageRequestSyncInfo,
					ScreenSyncMessage.connectionMessageRequestSyncInfo, syncInfoXml(member).getBytes(StandardCharsets.UTF_8));
			break;
		case screenSyncMessageRequestSyncState:
		case connectionMessageRequestSyncState:
			requestSyncState(connection, member, request);
			break;
		case screenSyncMessageRequestObserve:
		case connectionMessageRequestObserve:
			observe(connection, member, request);
			break;
		case screenSyncMessageCloseConnection:
		case connectionMessageCloseConnection:
			connection.member = null;
			if (connection.checkTask != null)
				connection.checkTask.cancel(false);
			removeMember(member);
			break;
		default:
			// ConnectionCheck (the echo of a check, a sign of life like any frame); SetSyncState,
			// ConnectionCheckTimeOut and InfoLost go from the server to clients only
			break;
		}
	}

	private void verify(Connection connection, ScreenSyncMessage message) {
		connection.connectionFamily = CONNECTION_FAMILY.contains(message);
		if (connectionCheckTimeOut <= 0 || connection.checkTask != null)
			return;
		connection.checkTimeOut = connectionCheckTimeOut;
		tell(connection, ScreenSyncMessage.screenSyncMessageConnectionCheckTimeOut, ScreenSyncMessage.connectionMessageConnectionCheckTimeOut,
				SyncFrame.intBytes(connection.checkTimeOut));
		startChecks(connection);
	}

	/**
	 * The app puts the account and the user name into UserInfo as they are, unescaped, so text that
	 * is no well-formed XML is read by its tags; anything without a UserInfo element is no login
	 * and gets no answer.
	 */
	private void updateInfo(Connection connection, Member member, SyncFrame.Item request) {
		String text = request.getOptionText();
		Element userInfo = parseXml(request.getOption());
		if (userInfo != null) {
			if (!userInfo.getTagName().equals("UserInfo"))
				return;
			member.account = childText(userInfo, "Account");
			member.userName = childText(userInfo, "UserName");
			member.device = childText(userInfo, "Device");
		} else {
			if (!text.contains("<UserInfo>"))
				return;
			member.account = tagText(text, "Account");
			member.userName = tagText(text, "UserName");
			member.device = tagText(text, "Device");
		}
		member.hasInfo = true;
		connection.send(new SyncFrame().addText(MessageDataType.messageDataTypeSetUID, member.uid).toBytes());
	}

	private void reconnect(Connection connection, Member member, SyncFrame.Item request) {
		Member kept = members.get(request.getOptionText().trim());
		if (kept == null) {
			connection.send(new SyncFrame().addInt(MessageDataType.messageDataTypeErrorCode, ErrorCode.reconnectionRequestUIDNotFound.getCode()).toBytes());
			connection.send(new SyncFrame().addText(MessageDataType.messageDataTypeSetUID, member.uid).toBytes());
			return;
		}
		if (kept != member) {
			Connection old = kept.connection;
			if (old != null) {
				old.member = null;
				old.close();
			}
			connection.member = null;
			removeMember(member);
			kept.connection = connection;
			kept.disconnectedAt = 0;
			connection.member = kept;
		}
		connection.send(new SyncFrame().addText(MessageDataType.messageDataTypeSetUID, kept.uid).toBytes());
		if (kept.room != null)
			reply(connection, request, ScreenSyncMessage.screenSyncMessageSetSyncState, ScreenSyncMessage.connectionMessageSetSyncState,
					syncStateBytes(syncState(kept)));
	}

	private void enterRoom(Connection connection, Member member, SyncFrame.Item request) {
		if (!member.hasInfo) {
			reply(connection, request, ScreenSyncMessage.screenSyncMessageInfoLost, ScreenSyncMessage.connectionMessageInfoLost, null);
			return;
		}
		Room room = rooms.get(request.getOptionText().trim());
		Map<Member, int[]> before = new HashMap<Member, int[]>();
		if (room != null && member.room != room) {
			Room old = member.room;
			if (old != null) {
				remember(old, before);
				leave(member);
			}
			remember(room, before);
			room.members.add(member);
			member.room = room;
			settle(room);
		}
		report(before, member, connection, request);
	}

	private void leaveRoom(Connection connection, Member member, SyncFrame.Item request) {
		Map<Member, int[]> before = new HashMap<Member, int[]>();
		if (member.room != null) {
			remember(member.room, before);
			leave(member);
		}
		report(before, member, connection, request);
	}

	private void requestSyncState(Connection connection, Member member, SyncFrame.Item request) {
		Map<Member, int[]> before = new HashMap<Member, int[]>();
		Room room = member.room;
		byte[] option = request.getOption();
		if (room != null && room.host == member && option.length >= 4) {
			remember(room, before);
			int code = ByteBuffer.wrap(option).getInt();
			Member target = members.get(new String(option, 4, option.length - 4, StandardCharsets.UTF_8).trim());
			if (target != null && target.room == room) {
				if (code == 1)
					room.sender = target;
				else if (code == 2 && room.sender == target)
					room.sender = room.host;
			}
		}
		report(before, member, connection, request);
	}

	private void observe(Connection connection, Member member, SyncFrame.Item request) {
		Map<Member, int[]> before = new HashMap<Member, int[]>();
		Room room = member.room;
		if (room != null && room.host == member) {
			remember(room, before);
			Member target = members.get(request.getOptionText().trim());
			member.observing = (target != null && target.room == room && target != member) ? target : null;
		}
		report(before, member, connection, request);
	}

	// ------------------------------------------------------------- rooms

	private void leave(Member member) {
		Room room = member.room;
		if (room == null)
			return;
		room.members.remove(member);
		member.room = null;
		member.observing = null;
		settle(room);
	}

	/**
	 * Forgets a member: it leaves its room and its UID is no longer kept.
	 */
	private void removeMember(Member member) {
		members.remove(member.uid);
		Room room = member.room;
		if (room == null)
			return;
		Map<Member, int[]> before = new HashMap<Member, int[]>();
		remember(room, before);
		leave(member);
		before.remove(member);
		report(before, null, null, null);
	}

	/**
	 * Gives a room whose host or sender has gone a new one, and ends watching members that are
	 * not in the room.
	 */
	private void settle(Room room) {
		for (Member member : room.members) {
			if (member.observing != null && member.observing.room != room)
				member.observing = null;
		}
		if (room.host != null && room.host.room != room)
			room.host = null;
		if (room.sender != null && room.sender.room != room)
			room.sender = null;
		if (room.host == null && !room.members.isEmpty())
			room.host = room.members.get(0);
		if (room.sender == null)
			room.sender = room.host;
	}

	/** { state, host, observed } of a member, the option of SetSyncState. */
	private int[] syncState(Member member) {
		Room room = member.room;
		if (room == null)
			return NOT_SYNCING;
		int observed = 0;
		for (Member other : room.members) {
			if (other.observing == member)
				observed = 1;
		}
		return new int[] { room.sender == member ? 1 : 2, room.host == member ? 1 : 0, observed };
	}

	private static byte[] syncStateBytes(int[] state) {
		ByteBuffer buffer = ByteBuffer.allocate(12);
		for (int value : state)
			buffer.putInt(value);
		return buffer.array();
	}

	private void remember(Room room, Map<Member, int[]> before) {
		for (Member member : room.members)
			before.put(member, syncState(member));
	}

	/**
	 * SetSyncState to the member that asked (as the answer to its request) and to every member
	 * whose state is not what it was before.
	 */
	private void report(Map<Member, int[]> before, Member asker, Connection askerConnection, SyncFrame.Item request) {
		if (asker != null)
			reply(askerConnection, request, ScreenSyncMessage.screenSyncMessageSetSyncState, ScreenSyncMessage.connectionMessageSetSyncState,
					syncStateBytes(syncState(asker)));
		for (Map.Entry<Member, int[]> entry : before.entrySet()) {
			Member member = entry.getKey();
			int[] state = syncState(member);
			if (member == asker || member.connection == null || Arrays.equals(entry.getValue(), state))
				continue;
			tell(member.connection, ScreenSyncMessage.screenSyncMessageSetSyncState, ScreenSyncMessage.connectionMessageSetSyncState,
					syncStateBytes(state));
		}
	}

	private String syncInfoXml(Member member) {
		Room room = member.room;
		if (room == null)
			return "<SyncInfo/>";
		StringBuilder xml = new StringBuilder("<SyncInfo RoomID=\"").append(SoapService.escape(room.id))
				.append("\" RoomName=\"").append(SoapService.escape(room.name)).append("\">");
		for (Member other : room.members) {
			xml.append("<Member UID=\"").append(SoapService.escape(other.uid))
					.append("\" Account=\"").append(SoapService.escape(other.account))
					.append("\" UserName=\"").append(SoapService.escape(other.userName))
					.append("\" Device=\"").append(SoapService.escape(other.device))
					.append("\" State=\"").append(room.sender == other ? "Sender" : "Receiver")
					.append("\" Host=\"").append(room.host == other ? "true" : "false").append("\"/>");
		}
		return xml.append("</SyncInfo>").toString();
	}

	// ------------------------------------------------------------- relaying

	/**
	 * The members a member's messages reach: every other member of the room when it is the sender,
	 * else the members watching it. Kept members without a connection are left out.
	 */
	private List<Member> audience(Member member) {
		List<Member> audience = new ArrayList<Member>();
		Room room = member.room;
		if (room == null)
			return audience;
		for (Member other : roommates(member)) {
			if (room.sender == member || other.observing == member)
				audience.add(other);
		}
		return audience;
	}

	/** The other members of a member's room that have a connection. */
	private List<Member> roommates(Member member) {
		List<Member> others = new ArrayList<Member>();
		Room room = member.room;
		if (room == null)
			return others;
		for (Member other : room.members) {
			if (other != member && other.connection != null)
				others.add(other);
		}
		return others;
	}

	/** toRoom: the frame goes to the whole room, whoever sends (the two-person drawing board). */
	private void relay(Member member, SyncFrame frame, boolean toRoom) {
		for (SyncFrame.Item item : frame.items) {
			if (item.getDataType() != MessageDataType.messageDataTypeScreenSyncMessage)
				continue;
			if (item.getMessage() == ScreenSyncMessage.screenSyncMessageOpenBook)
				member.bookName = item.getOptionText();
			else if (item.getMessage() == ScreenSyncMessage.screenSyncMessageRetuenBookcase)
				member.bookName = null;
		}
		List<Member> audience = toRoom ? roommates(member) : audience(member);
		if (audience.isEmpty())
			return;
		SyncFrame relayed = withoutSender(frame);
		relayed.addText(MessageDataType.messageDataTypeUID, member.uid);
		if (member.bookName != null && !member.bookName.equals(""))
			relayed.addText(MessageDataType.messageDataTypeBookName, member.bookName);
		byte[] bytes = relayed.toBytes();
		for (Member other : audience)
			other.connection.send(bytes);
	}

	private void forwardRequest(Member member, SyncFrame frame) {
		Room room = member.room;
		if (room == null)
			return;
		Member target = (member.observing != null && member.observing.room == room) ? member.observing : room.sender;
		if (target == null || target == member || target.connection == null)
			return;
		SyncFrame forwarded = withoutSender(frame);
		forwarded.addText(MessageDataType.messageDataTypeUID, member.uid);
		target.connection.send(forwarded.toBytes());
	}

	/** The items of a frame without the UID and BookName items, which the server sets itself. */
	private static SyncFrame withoutSender(SyncFrame frame) {
		SyncFrame result = new SyncFrame();
		for (SyncFrame.Item item : frame.items) {
			if (item.getDataType() != MessageDataType.messageDataTypeUID && item.getDataType() != MessageDataType.messageDataTypeBookName)
				result.add(item);
		}
		return result;
	}

	// ------------------------------------------------------------- UDP

	private void udpLoop(DatagramSocket receiving) {
		byte[] buffer = new byte[MAX_DATAGRAM];
		while (!receiving.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				receiving.receive(packet);
			} catch (IOException e) {
				continue;
			}
			byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
			handleDatagram(receiving, data, packet.getSocketAddress());
		}
	}

	private synchronized void handleDatagram(DatagramSocket sending, byte[] data, SocketAddress from) {
		SyncFrame frame = SyncFrame.parse(data);
		Member member = null;
		String uid = frame == null ? null : frame.getText(MessageDataType.messageDataTypeUID);
		if (uid != null)
			member = members.get(uid);
		if (member == null) {
			for (Member known : members.values()) {
				if (from.equals(known.udpAddress))
					member = known;
			}
		}
		if (member == null)
			return;
		member.udpAddress = from;
		if (frame != null && frame.first(MessageDataType.messageDataTypeHolePunching) != null)
			return;

		boolean desktopCapture = frame != null && (frame.first(MessageDataType.messageDataTypeDestopCaptureImage) != null
				|| frame.first(MessageDataType.messageDataTypeUdpSplitInfo) != null);
		List<Member> targets = desktopCapture ? audience(member) : roommates(member);
		for (Member target : targets) {
			SocketAddress address = target.udpAddress != null ? target.udpAddress
					: new InetSocketAddress(target.connection.socket.getInetAddress(), port);
			try {
				sending.send(new DatagramPacket(data, data.length, address));
			} catch (IOException e) {
				// a datagram that can't be sent is lost, as on the network
			}
		}
	}

	// ------------------------------------------------------------- sending

	/**
	 * The answer to a session request: the item type of the request, the code of the request's
	 * family.
	 */
	private void reply(Connection connection, SyncFrame.Item request, ScreenSyncMessage screenSyncCode, ScreenSyncMessage connectionCode, byte[] option) {
		ScreenSyncMessage code = CONNECTION_FAMILY.contains(request.getMessage()) ? connectionCode : screenSyncCode;
		connection.send(new SyncFrame().addContent(request.getDataType(), code, option).toBytes());
	}

	/**
	 * A message the server starts: a Connection item with the Connection code, or a ScreenSync
	 * item with the ScreenSync code, as the client verified.
	 */
	private void tell(Connection connection, ScreenSyncMessage screenSyncCode, ScreenSyncMessage connectionCode, byte[] option) {
		SyncFrame frame = connection.connectionFamily
				? new SyncFrame().addContent(MessageDataType.messageDataTypeConnectionMessage, connectionCode, option)
				: new SyncFrame().addContent(MessageDataType.messageDataTypeScreenSyncMessage, screenSyncCode, option);
		connection.send(frame.toBytes());
	}

	// ------------------------------------------------------------- XML

	private static Element parseXml(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// text that is no XML is expected (see updateInfo): no report on the console
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	private static String childText(Element parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				return child.getTextContent().trim();
		}
		return "";
	}

	/** The text between &lt;name&gt; and &lt;/name&gt;, or "". */
	private static String tagText(String text, String name) {
		int start = text.indexOf("<" + name + ">");
		if (start < 0)
			return "";
		start += name.length() + 2;
		int end = text.indexOf("</" + name + ">", start);
		return end < 0 ? "" : text.substring(start, end).trim();
	}
}

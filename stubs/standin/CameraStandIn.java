// Stand-in for a PTP/IP camera (a device), not a camera: it answers the PTP/IP handshake,
// OpenSession, CloseSession, SendObject, GetObjectHandles and GetObject on TCP 127.0.0.1, keeps the
// objects that it is sent in memory, and answers SSDP M-SEARCH on UDP (the system property
// cynofen.ssdp.address, default 127.0.0.1, port 1900). It prints a line for each packet.
// Run: java stubs/standin/CameraStandIn.java [port]   (default 15740)
package standin;

import java.io.ByteArrayOutputStream;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraStandIn {
    static final int INIT_COMMAND_REQUEST = 1, INIT_COMMAND_ACK = 2, INIT_EVENT_REQUEST = 3, INIT_EVENT_ACK = 4,
            COMMAND_REQUEST = 6, COMMAND_RESPONSE = 7, EVENT = 8, START_DATA_PACKET = 9, DATA_PACKET = 10,
            END_DATA_PACKET = 12;
    static final String[] NAMES = {"", "INIT_COMMAND_REQUEST", "INIT_COMMAND_ACK", "INIT_EVENT_REQUEST", "INIT_EVENT_ACK",
            "INIT_FAIL", "COMMAND_REQUEST", "COMMAND_RESPONSE", "EVENT", "START_DATA_PACKET", "DATA_PACKET",
            "CANCEL_TRANSACTION", "END_DATA_PACKET", "PING", "PONG"};
    static final int OK = 0x2001, OPERATION_NOT_SUPPORTED = 0x2005, INVALID_OBJECT_HANDLE = 0x2009, OBJECT_ADDED = 0x4002;

    public final UUID guid = UUID.randomUUID();
    final ServerSocket server;
    DatagramSocket ssdp;
    final Map<Integer, byte[]> objects = new ConcurrentHashMap<>();
    final Map<Integer, OutputStream> eventChannels = new ConcurrentHashMap<>();
    final List<Socket> sockets = new CopyOnWriteArrayList<>();
    final AtomicInteger nextHandle = new AtomicInteger(1);
    final AtomicInteger nextConnection = new AtomicInteger(1);

    public static void main(String[] args) throws IOException {
        CameraStandIn camera = new CameraStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 15740);
        System.out.println("camera: PTP/IP on 127.0.0.1:" + camera.getPort());
    }

    /** Listens on 127.0.0.1 at the given port (0: any free one) and on SSDP. */
    public CameraStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(this::acceptLoop);
        try {
            ssdp = new DatagramSocket(new InetSocketAddress(System.getProperty("cynofen.ssdp.address", "127.0.0.1"), 1900));
            start(this::ssdpLoop);
        } catch (IOException e) {
            System.out.println("camera: no SSDP: " + e.getMessage());
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes every connection, as a camera that is switched off. */
    public void dropConnections() throws IOException {
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    public void close() throws IOException {
        server.close();
        if (ssdp != null) {
            ssdp.close();
        }
        dropConnections();
    }

    private static void start(Runnable loop) {
        new Thread(loop).start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                start(() -> session(socket));
            }
        } catch (IOException e) {
            // server closed
        }
    }

    private void ssdpLoop() {
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(new byte[4096], 4096);
                ssdp.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = "";
                for (String line : text.split("\r\n")) {
                    if (line.toUpperCase().startsWith("ST:")) {
                        st = line.substring(3).trim();
                    }
                }
                String answer = "HTTP/1.1 200 OK\r\nST: " + st + "\r\nUSN: uuid:" + guid + "::" + st
                        + "\r\nLOCATION: http://127.0.0.1:" + getPort() + "/\r\n\r\n";
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
                System.out.println("camera: answered M-SEARCH for " + st + " from " + request.getSocketAddress());
            }
        } catch (IOException e) {
            // socket closed
        }
    }

    /** One TCP connection: the command channel or the event channel of a connection number. */
    private void session(Socket socket) {
        int connection = 0;
        int sendTransaction = -1;
        ByteArrayOutputStream sendData = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                ByteBuffer header = read(in, 8);
                int length = header.getInt();
                int type = header.getInt();
                ByteBuffer body = read(in, length - 8);
                System.out.println("camera: <- " + name(type) + ", " + length + " bytes");
                if (type == INIT_COMMAND_REQUEST) {
                    connection = nextConnection.getAndIncrement();
                    ByteBuffer ack = body(64).putInt(connection);
                    ack.order(ByteOrder.BIG_ENDIAN).putLong(guid.getMostSignificantBits()).putLong(guid.getLeastSignificantBits());
                    ack.order(ByteOrder.LITTLE_ENDIAN);
                    putString(ack, "Camera stand-in");
                    send(out, INIT_COMMAND_ACK, ack.putShort((short) 0).putShort((short) 1));
                } else if (type == INIT_EVENT_REQUEST) {
                    connection = body.getInt();
                    eventChannels.put(connection, out);
                    send(out, INIT_EVENT_ACK, body(0));
                } else if (type == COMMAND_REQUEST) {
                    body.getInt();
                    int code = body.getShort() & 0xFFFF;
                    int transaction = body.getInt();
                    System.out.printf("camera:    operation 0x%04X, transaction %d%n", code, transaction);
                    sendData = null;
                    // This answers OpenSession and CloseSession with OK and keeps no session
                    // state. A PTP responder answers OpenSession on an already open session with
                    // SessionAlreadyOpen.
                    if (code == 0x1002 || code == 0x1003) {
                        respond(out, OK, transaction);
                    } else if (code == 0x100D) {
                        // SendObject is taken here without a prior SendObjectInfo, and the new
                        // handle comes back as a response parameter. Under PTP the handle comes
                        // from SendObjectInfo, and SendObject's response has no parameters.
                        sendTransaction = transaction;
                        sendData = new ByteArrayOutputStream();
                    } else if (code == 0x1007) {
                        // GetObjectHandles ignores its storage, format and association parameters
                        // and lists every stored handle, where PTP filters by them.
                        ByteBuffer handles = body(4 + 4 * objects.size()).putInt(objects.size());
                        objects.keySet().stream().sorted().forEach(handles::putInt);
                        dataIn(out, transaction, handles.array());
                        respond(out, OK, transaction);
                    } else if (code == 0x1009) {
                        byte[] object = objects.get(body.remaining() >= 4 ? body.getInt() : 0);
                        if (object == null) {
                            respond(out, INVALID_OBJECT_HANDLE, transaction);
                        } else {
                            dataIn(out, transaction, object);
                            respond(out, OK, transaction);
                        }
                    } else {
                        respond(out, OPERATION_NOT_SUPPORTED, transaction);
                    }
                } else if (sendData != null && (type == DATA_PACKET || type == END_DATA_PACKET)) {
                    body.getInt();
                    sendData.write(body.array(), body.position(), body.remaining());
                    if (type == END_DATA_PACKET) {
                        int handle = nextHandle.getAndIncrement();
                        objects.put(handle, sendData.toByteArray());
                        sendData = null;
                        respond(out, OK, sendTransaction, handle);
                        OutputStream events = eventChannels.get(connection);
                        if (events != null) {
                            send(events, EVENT, body(10).putShort((short) OBJECT_ADDED).putInt(sendTransaction).putInt(handle));
                        }
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("camera: connection " + connection + " ended");
        } finally {
            eventChannels.remove(connection);
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String name(int type) {
        return type > 0 && type < NAMES.length ? NAMES[type] : "type " + type;
    }

    private static ByteBuffer read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[Math.max(length, 0)];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer body(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putString(ByteBuffer buffer, String text) {
        for (char c : (text + "\0").toCharArray()) {
            buffer.putChar(c);
        }
    }

    /** A data-in phase: START_DATA_PACKET with the total size, then END_DATA_PACKET with all of it. */
    private static void dataIn(OutputStream out, int transaction, byte[] data) throws IOException {
        send(out, START_DATA_PACKET, body(12).putInt(transaction).putLong(data.length));
        send(out, END_DATA_PACKET, body(4 + data.length).putInt(transaction).put(data));
    }

    private static void respond(OutputStream out, int code, int transaction, int... parameters) throws IOException {
        ByteBuffer response = body(6 + 4 * parameters.length).putShort((short) code).putInt(transaction);
        for (int parameter : parameters) {
            response.putInt(parameter);
        }
        send(out, COMMAND_RESPONSE, response);
    }

    private static void send(OutputStream out, int type, ByteBuffer body) throws IOException {
        body.flip();
        ByteBuffer packet = ByteBuffer.allocate(8 + body.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(8 + body.remaining()).putInt(type).put(body);
        synchronized (out) {
            out.write(packet.array());
            out.flush();
        }
        System.out.println("camera: -> " + name(type) + ", " + packet.capacity() + " bytes");
    }
}

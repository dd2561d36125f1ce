// Printer stand-in: a small network printer on loopback (print data on TCP 9100, communication test and discovery on UDP 5100) for trying and testing the app without a device.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Takes what the app sends, prints it in hex, and answers the queries from its own state:
 * real-time status (DLE EOT n), print result (GS ( H), self-test (DC2 T), and the printer's own
 * frames 1F 1B 1F cmd lenL lenH payload (communication test 'C', parameter block 'P', label
 * sensor study 0x6C, discovery 'D'), answered as 1F 1E cmd lenL lenH payload sum. Label mode
 * follows the page language's 1A 'M' 00 n.
 */
public class PrinterStandIn {
    public volatile String name = "PrinterStandIn";
    public volatile boolean paperOut = false;
    public volatile boolean coverOpen = false;
    public volatile boolean paramReadable = true;
    public volatile boolean labelMode = false;
    public volatile int labelSensorStrength = 120;
    public volatile int selfTestPages = 0;
    /** Everything received, in order. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private ServerSocket tcpServer;
    private DatagramSocket udpServer;

    public static void main(String[] args) throws IOException, InterruptedException {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5100;
        new PrinterStandIn().start(tcpPort, udpPort);
        System.out.println("Printer stand-in on 127.0.0.1: TCP " + tcpPort + ", UDP " + udpPort);
        // its threads are daemons: the stand-in runs until it is stopped (Ctrl-C)
        Thread.currentThread().join();
    }

    /** Listens on loopback; each TCP connection and the UDP socket get a thread of their own. */
    public void start(int tcpPort, int udpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcpServer = new ServerSocket(tcpPort, 5, loopback);
        udpServer = new DatagramSocket(udpPort, loopback);
        thread(() -> {
            while (!tcpServer.isClosed()) {
                Socket socket = tcpServer.accept();
                thread(() -> {
                    try (Socket s = socket) {
                        serve(s.getInputStream(), s.getOutputStream());
                    }
                });
            }
        });
        thread(() -> {
            byte[] buffer = new byte[65536];
            while (!udpServer.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpServer.receive(packet);
                byte[] reply = process(new ByteArrayOutputStream(), buffer, packet.getLength(), "UDP");
                if (reply.length > 0) {
                    udpServer.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        });
    }

    public void stop() {
        try {
            tcpServer.close();
        } catch (IOException ignored) {
        }
        udpServer.close();
    }

    /** Serves one connection until its input ends; works over any pair of streams. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            byte[] reply = process(pending, buffer, n, "DATA");
            if (reply.length > 0) {
                out.write(reply);
                out.flush();
            }
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void thread(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
                // socket closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** pending keeps the start of a command that a chunk cut off, for the next chunk. */
    private synchronized byte[] process(ByteArrayOutputStream pending, byte[] chunk, int n, String from) {
        received.write(chunk, 0, n);
        System.out.println(from + " <- " + hex(chunk, n));
        pending.write(chunk, 0, n);
        byte[] d = pending.toByteArray();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int i = 0;
        while (i < d.length) {
            int used = command(d, i, reply);
            if (used < 0) {
                break;
            }
            i += Math.max(used, 1);
        }
        pending.reset();
        pending.write(d, i, d.length - i);
        return reply.toByteArray();
    }

    /** Bytes used by a command at i (0: not a command), or -1 when it is cut off. */
    private int command(byte[] d, int i, ByteArrayOutputStream reply) {
        int left = d.length - i;
        if (matches(d, i, 0x10, 0x04)) {
            if (left < 3) return -1;
            reply.write(status(d[i + 2]));
            return 3;
        } else if (matches(d, i, 0x12, 0x54)) {
            if (left < 2) return -1;
            selfTestPages++;
            System.out.println("self-test page printed");
            return 2;
        } else if (matches(d, i, 0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30)) {
            if (left < 11) return -1;
            if (!paperOut) {
                reply.write(new byte[]{0x37, 0x22, d[i + 7], d[i + 8], d[i + 9], d[i + 10], 0x00}, 0, 7);
            }
            return 11;
        } else if (matches(d, i, 0x1A, 'M', 0x00)) {
            if (left < 4) return -1;
            labelMode = d[i + 3] == 1;
            return 4;
        } else if (matches(d, i, 0x1F, 0x1B, 0x1F)) {
            if (left < 6) return -1;
            int len = (d[i + 4] & 0xFF) | ((d[i + 5] & 0xFF) << 8);
            if (left < 6 + len) return -1;
            byte[] payload = new byte[len];
            System.arraycopy(d, i + 6, payload, 0, len);
            frame(reply, d[i + 3] & 0xFF, payload);
            return 6 + len;
        }
        return 0;
    }

    private int status(int n) {
        int paper = paperOut ? 0x60 : 0;
        if (n == 2) return 0x12 | (coverOpen ? 0x04 : 0) | (paperOut ? 0x20 : 0);
        if (n == 4) return 0x12 | paper;
        return 0x12;
    }

    private void frame(ByteArrayOutputStream reply, int cmd, byte[] request) {
        byte[] payload;
        if (cmd == 'C') {
            payload = ascii("Model=" + name + ";Firmware=1.0;ParamReadable=" + (paramReadable ? 1 : 0));
        } else if (cmd == 'D') {
            payload = ascii(name);
        } else if (cmd == 'P') {
            if (!paramReadable) return;
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            entry(block, 0x01, ascii(name));
            entry(block, 0x02, ascii("1.0"));
            entry(block, 0x10, new byte[]{(byte) 0x80, 0x25, 0x00, 0x00});
            entry(block, 0x11, new byte[]{127, 0, 0, 1});
            entry(block, 0x30, new byte[]{(byte) (labelMode ? 1 : 0)});
            payload = block.toByteArray();
        } else if (cmd == 0x6C && request.length == 1) {
            payload = new byte[]{request[0], (byte) labelSensorStrength, (byte) (labelSensorStrength >> 8)};
        } else {
            return;
        }
        int sum = 0;
        for (byte b : payload) sum += b & 0xFF;
        reply.write(new byte[]{0x1F, 0x1E, (byte) cmd, (byte) payload.length, (byte) (payload.length >> 8)}, 0, 5);
        reply.write(payload, 0, payload.length);
        reply.write(sum);
    }

    private static void entry(ByteArrayOutputStream block, int id, byte[] value) {
        block.write(id);
        block.write(value.length);
        block.write(value, 0, value.length);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Whether the bytes at i, as far as there are any, begin with prefix. */
    private static boolean matches(byte[] d, int i, int... prefix) {
        for (int k = 0; k < prefix.length && i + k < d.length; k++) {
            if (d[i + k] != (byte) prefix[k]) return false;
        }
        return true;
    }

    private static String hex(byte[] d, int n) {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < Math.min(n, 64); k++) s.append(String.format("%02X ", d[k]));
        return n > 64 ? s + "... (" + n + " bytes)" : s.toString().trim();
    }
}

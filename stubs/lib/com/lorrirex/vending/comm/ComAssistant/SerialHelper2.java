package com.lorrirex.vending.comm.ComAssistant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Stand-in for the serial-port helper library (SerialHelper; also published as
 * com.bjw.ComAssistant), which no registry serves. It opens no real port: what the app sends with
 * sendHex goes to the device stand-in attached to the same port path, and the bytes a device sends
 * reach onDataReceived of the helper most recently opened on that path. Both run on one
 * "serial" thread, as the library's read thread would.
 *
 * A run or a test attaches a device by port, given as a supplier so that it can name a port that
 * the app sets later, e.g. {@code attach(() -> SysPara.DEV_TTY_DBCR_TERMINAL, terminal)}.
 */
public abstract class SerialHelper2 {

    /** A device stand-in on the other end of a port. */
    public interface Device {
        /** The bytes that the app wrote to the port; the device answers through line.send. */
        void received(byte[] data, Line line);
    }

    /** A device's connection to its port. */
    public static final class Line {
        private final Supplier<String> port;
        private final Device device;

        private Line(Supplier<String> port, Device device) {
            this.port = port;
            this.device = device;
        }

        /** Sends bytes from the device to the app on this port. */
        public void send(byte[] data) {
            String path = port.get();
            byte[] copy = data.clone();
            SERIAL.execute(() -> {
                SerialHelper2 helper = openOn(path);
                if (helper != null) helper.onDataReceived(copy);
            });
        }
    }

    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "serial");
        t.setDaemon(true);
        return t;
    });
    private static final List<Line> lines = new ArrayList<>();
    private static final List<SerialHelper2> opened = new ArrayList<>();

    public static synchronized Line attach(Supplier<String> port, Device device) {
        Line line = new Line(port, device);
        lines.add(line);
        return line;
    }

    public static synchronized void detachAll() {
        lines.clear();
    }

    private static synchronized SerialHelper2 openOn(String path) {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (opened.get(i).port.equals(path)) return opened.get(i);
        }
        return null;
    }

    private static synchronized List<Line> linesOn(String path) {
        List<Line> out = new ArrayList<>();
        for (Line l : lines) if (path.equals(l.port.get())) out.add(l);
        return out;
    }

    private String port;
    private int baudRate;

    public SerialHelper2() {
        this("/dev/ttyS1", 9600);
    }

    public SerialHelper2(String port, int baudRate) {
        this.port = port;
        this.baudRate = baudRate;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /** Fails as the library does when the board has no such port (no path given). */
    public void open() throws IOException {
        if (port == null || port.isEmpty()) throw new IOException("no serial port path");
        synchronized (SerialHelper2.class) {
            opened.remove(this);
            opened.add(this);
        }
    }

    public void close() {
        synchronized (SerialHelper2.class) {
            opened.remove(this);
        }
    }

    public boolean isOpen() {
        synchronized (SerialHelper2.class) {
            return opened.contains(this);
        }
    }

    /** Writes the bytes that hex spells to the port; with nothing attached they go nowhere. */
    public void sendHex(String hex) {
        if (!isOpen()) return;
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        for (Line line : linesOn(port)) {
            SERIAL.execute(() -> line.device.received(data.clone(), line));
        }
    }

    protected abstract void onDataReceived(byte[] data);
}

/*
 * Keeps a listening RFCOMM socket served by one background thread, plus a daemon thread for each
 * accepted link. mServerSocket is shared state: onStartCommand sets it once, onDestroy closes and
 * clears it, and the accept loop stops when it no longer finds its own socket there. Each link
 * thread reads a fixed-size header, asks the handler for a packet, reads the data length that
 * packet names and writes back any answer. It does this until a read fails or a header is refused.
 */
package com.sonyericsson.extras.liveware.service;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.ais.AisProtocolHandler;
import com.sonyericsson.extras.liveware.asf.AsfPacket;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * While Bluetooth is on, accepts accessory connections over RFCOMM. Each connection gets its own
 * AisProtocolHandler and thread: every packet read is handed to the handler, and its answer
 * written back.
 */
public class BtService extends Service {

    /**
     * The serial port profile, which the accessories speak.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothServerSocket mServerSocket;

    private final List<BluetoothSocket> mSockets = new CopyOnWriteArrayList<BluetoothSocket>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands find the socket already open and just return, so the service keeps
        // a single accept thread.
        if (mServerSocket == null) {
            try {
                mServerSocket = getSystemService(BluetoothManager.class)
                        .getAdapter().listenUsingRfcommWithServiceRecord("Accessory manager", SERIAL_PORT);
            } catch (IOException | SecurityException e) {
                Dbg.e("Could not listen for accessories", e);
                stopSelf();
                return START_NOT_STICKY;
            }
            startThread(this::acceptConnections);
        }
        // START_STICKY asks the system to restart the service if its process is killed. After a
        // listen failure, the service stops itself and asks not to be restarted.
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        closeQuietly(mServerSocket);
        mServerSocket = null;
        // mSockets is copy-on-write, so this loop is not disturbed when link threads remove their
        // sockets as they close.
        for (BluetoothSocket socket : mSockets) {
            closeQuietly(socket);
        }
        super.onDestroy();
    }

    private void acceptConnections() {
        BluetoothServerSocket server = mServerSocket;
        // Closing the server socket in onDestroy makes accept throw, which ends this loop.
        while (server != null && server == mServerSocket) {
            try {
                final BluetoothSocket socket = server.accept();
                mSockets.add(socket);
                startThread(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(final BluetoothSocket socket) {
        ProtocolHandler handler = new AisProtocolHandler(this);
        try {
            final OutputStream out = socket.getOutputStream();
            handler.onConnect(socket.getRemoteDevice().getName(), packet -> write(out, packet));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[AsfPacket.HEADER_LENGTH];
            while (true) {
                in.readFully(header);
                // The header buffer is reused for the next read, so the handler gets its own copy.
                BtPacket packet = handler.createPacket(header.clone());
                if (packet == null) {
                    Dbg.e("Not a packet header, closing the link");
                    break;
                }
                // For an AsfPacket the length is two unsigned bytes, so at most 65535 data bytes
                // are read.
                byte[] data = new byte[packet.getDataLength()];
                in.readFully(data);
                packet.setData(data);
                packet.getMetaData().putString("Address", socket.getRemoteDevice().getAddress());
                BtPacket answer = handler.processPacket(packet);
                if (answer != null) {
                    write(out, answer);
                }
            }
        } catch (IOException e) {
            if (Dbg.d()) {
                Dbg.d("Link closed: " + e.getMessage());
            }
        } finally {
            // This runs on every exit, whether from a read error or a refused header, so the
            // handler always hears onDisconnect.
            mSockets.remove(socket);
            closeQuietly(socket);
            handler.onDisconnect();
        }
    }

    private static void write(OutputStream out, BtPacket packet) throws IOException {
        // Answers and the packets sent through the callback given to onConnect share this stream.
        // Locking on it keeps two packets from interleaving.
        synchronized (out) {
            out.write(packet.toBytes());
            out.flush();
        }
    }

    private static void startThread(Runnable work) {
        Thread t = new Thread(work, "BtService");
        // Daemon threads do not keep the process alive on their own.
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}

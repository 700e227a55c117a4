package com.dalteria.mybtchat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.dalteria.mybtchat.utils.ConvertUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

/**
 * Bluetooth RFCOMM transport of the chat: listens (secure and insecure), connects, and sends and
 * receives framed messages. A frame is [type ordinal][name length][name, GBK][body length][body],
 * each number 4 bytes big-endian (ConvertUtils). Text and shares carry their bytes as the body,
 * files and images their content, a folder its contents zipped.
 */
public class MyBtChatService {

    private static final String NAME_SECURE = "MyBtChatSecure";
    private static final String NAME_INSECURE = "MyBtChatInsecure";
    private static final UUID MY_UUID_SECURE = UUID.fromString("ab476eae-6183-463d-88e4-7c165a43ae73");
    private static final UUID MY_UUID_INSECURE = UUID.fromString("9a871cb2-58a0-47bd-8d64-6fb7b55f4e2c");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int MESSAGE_RECEIVE_PROGRESS = 8;
    public static final int MESSAGE_SEND_PROGRESS = 9;

    private static final String CHARSET = "GBK";
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final int MAX_NAME_LENGTH = 4096;
    private static final int MAX_TEXT_LENGTH = 4 * 1024 * 1024;

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mSecureAcceptThread;
    private AcceptThread mInsecureAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public MyBtChatService(Context context, Handler handler) {
        mContext = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MyBtChat.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any connection and listens for incoming ones on both server sockets.
     */
    public synchronized void start() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        setState(STATE_LISTEN);

        if (mSecureAcceptThread == null) {
            mSecureAcceptThread = new AcceptThread(true);
            mSecureAcceptThread.start();
        }
        if (mInsecureAcceptThread == null) {
            mInsecureAcceptThread = new AcceptThread(false);
            mInsecureAcceptThread.start();
        }
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        if (mState == STATE_CONNECTING && mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // One connection at a time: stop listening while it lasts.
        cancelThreads();

        mConnectedThread = new ConnectedThread(socket);

        Message msg = mHandler.obtainMessage(MyBtChat.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MyBtChat.DEVICE_NAME, getDeviceName(device));
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);
        // Reading starts only after "connected" is posted: the screen clears its list on that
        // message, and a peer may send at once (a share), which must not be cleared away.
        mConnectedThread.start();
    }

    private static String getDeviceName(BluetoothDevice device) {
        if (device == null) {
            return "";
        }
        try {
            String name = device.getName();
            return name != null ? name : device.getAddress();
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
    }

    /**
     * Sends GBK text.
     */
    public void write(byte[] out) {
        write(out, WeChatBean.Type.TXT);
    }

    /**
     * Sends GBK text as TXT or SHARE.
     */
    public void write(byte[] out, WeChatBean.Type type) {
        ConnectedThread r = getConnectedThread();
        if (r != null) {
            r.sendBytes(out, type);
        }
    }

    /**
     * Sends a file as FILE or IMAGE.
     */
    public void sendFile(File file, WeChatBean.Type type) {
        ConnectedThread r = getConnectedThread();
        if (r != null) {
            r.sendFile(file, type);
        }
    }

    /**
     * Sends a folder with everything in it.
     */
    public void writeFolder(File folder) {
        ConnectedThread r = getConnectedThread();
        if (r != null) {
            r.sendFolder(folder);
        }
    }

    private synchronized ConnectedThread getConnectedThread() {
        if (mState != STATE_CONNECTED) {
            return null;
        }
        return mConnectedThread;
    }

    private void sendToast(String text) {
        Message msg = mHandler.obtainMessage(MyBtChat.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(MyBtChat.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void connectionFailed() {
        sendToast("无法连接蓝牙设备");
        synchronized (this) {
            mState = STATE_NONE;
        }
        start();
    }

    private void connectionLost() {
        sendToast("蓝牙设备连接已断开");
        synchronized (this) {
            mState = STATE_NONE;
        }
        start();
    }

    /**
     * Where received files go: images under Pictures, everything else under AppData.
     */
    private File getReceiveDir(WeChatBean.Type type) {
        String root = Environment.getExternalStorageDirectory().toString();
        File dir = new File(root + (type == WeChatBean.Type.IMAGE ? "/Pictures/dulele/btchat/" : "/AppData/dulele/btchat/"));
        dir.mkdirs();
        return dir;
    }

    /**
     * A name from the other device is reduced to a bare file name; an existing file is not
     * overwritten, the new one gets "(1)", "(2)"... before its first extension, so a name such as
     * "page.dll.zip.bt" keeps the suffix the receiving screen imports by.
     */
    private static File uniqueFile(File dir, String name) {
        name = new File(name.replace('\\', '/')).getName().replaceAll("[:*?\"<>|]", " ").trim();
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            name = "btfile";
        }
        File file = new File(dir, name);
        int dot = name.indexOf('.', 1);
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "(" + i + ")" + ext);
        }
        return file;
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;
        private volatile boolean canceled = false;

        public AcceptThread(boolean secure) {
            BluetoothServerSocket tmp = null;
            try {
                if (secure) {
                    tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, MY_UUID_SECURE);
                } else {
                    tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, MY_UUID_INSECURE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mmServerSocket = tmp;
            setName("MyBtChatAccept" + (secure ? "Secure" : "Insecure"));
        }

        @Override
        public void run() {
            if (mmServerSocket == null) {
                return;
            }
            BluetoothSocket socket;
            while (!canceled && MyBtChatService.this.getState() != STATE_CONNECTED) {
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                if (socket == null) {
                    continue;
                }
                synchronized (MyBtChatService.this) {
                    switch (mState) {
                        case STATE_LISTEN:
                        case STATE_CONNECTING:
                            connected(socket, socket.getRemoteDevice());
                            break;
                        default:
                            // Not ready, or already connected: refuse this one.
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        }

        public void cancel() {
            canceled = true;
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Also wakes an accept() that a close does not end.
            interrupt();
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private volatile boolean canceled = false;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mmSocket = tmp;
            setName("MyBtChatConnect" + (secure ? "Secure" : "Insecure"));
        }

        @Override
        public void run() {
            try {
                // Discovery slows a connection down.
                mAdapter.cancelDiscovery();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mmSocket == null) {
                    throw new IOException("no socket");
                }
                mmSocket.connect();
            } catch (Exception e) {
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                if (!canceled) {
                    connectionFailed();
                }
                return;
            }

            synchronized (MyBtChatService.this) {
                // stop() or a newer connect() came first: its cancel() closed this socket.
                if (canceled) {
                    return;
                }
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        public void cancel() {
            canceled = true;
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads frames on its own thread; sends run one after another on a single sender thread, so
     * frames never interleave and callers are not blocked.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final DataInputStream mmInStream;
        private final OutputStream mmOutStream;
        private final ExecutorService sender = Executors.newSingleThreadExecutor();
        private volatile boolean canceled = false;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmInStream = tmpIn != null ? new DataInputStream(new BufferedInputStream(tmpIn, BUFFER_SIZE)) : null;
            mmOutStream = tmpOut != null ? new BufferedOutputStream(tmpOut, BUFFER_SIZE) : null;
            setName("MyBtChatConnected");
        }

        @Override
        public void run() {
            try {
                if (mmInStream == null) {
                    throw new IOException("no input stream");
                }
                while (!canceled) {
                    readFrame();
                }
            } catch (IOException e) {
                if (!canceled) {
                    connectionLost();
                }
            }
        }

        private int readInt() throws IOException {
            byte[] b = new byte[4];
            mmInStream.readFully(b);
            return ConvertUtils.toInt(b);
        }

        private void readFrame() throws IOException {
            int ordinal = readInt();
            int nameLength = readInt();
            if (ordinal < 0 || ordinal >= WeChatBean.Type.values().length || nameLength < 0 || nameLength > MAX_NAME_LENGTH) {
                throw new IOException("bad frame header");
            }
            byte[] nameBytes = new byte[nameLength];
            mmInStream.readFully(nameBytes);
            String name = new String(nameBytes, CHARSET);
            int length = readInt();
            if (length < 0) {
                throw new IOException("bad frame length");
            }
            WeChatBean.Type type = WeChatBean.Type.values()[ordinal];

            if (type == WeChatBean.Type.TXT || type == WeChatBean.Type.SHARE) {
                if (length > MAX_TEXT_LENGTH) {
                    throw new IOException("text too long");
                }
                byte[] body = new byte[length];
                mmInStream.readFully(body);
                mHandler.obtainMessage(MyBtChat.MESSAGE_READ, type.ordinal(), length, body).sendToTarget();
                return;
            }

            File dir = getReceiveDir(type);
            File target;
            if (type == WeChatBean.Type.FOLDER) {
                File zip = new File(mContext.getCacheDir(), "btchat_recv_" + System.currentTimeMillis() + ".zip");
                receiveBody(zip, name, length);
                target = uniqueFile(dir, name);
                target.mkdirs();
                try {
                    if (length > 0) {
                        try (ZipFile zipFile = new ZipFile(zip)) {
                            // zip4j refuses entries that would land outside the target folder.
                            zipFile.extractAll(target.getCanonicalPath());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendToast("文件夹解压失败:" + name);
                } finally {
                    zip.delete();
                }
            } else {
                target = uniqueFile(dir, name);
                receiveBody(target, name, length);
            }

            byte[] path = target.getCanonicalPath().getBytes(CHARSET);
            mHandler.obtainMessage(MyBtChat.MESSAGE_READ, type.ordinal(), length, path).sendToTarget();
        }

        /**
         * Copies exactly length bytes from the socket into file, reporting progress.
         */
        private void receiveBody(File file, String name, int length) throws IOException {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
            boolean complete = false;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                Progress progress = new Progress(MESSAGE_RECEIVE_PROGRESS, "正在接收:" + name, length);
                long done = 0;
                while (done < length) {
                    int n = mmInStream.read(buffer, 0, (int) Math.min(buffer.length, length - done));
                    if (n < 0) {
                        throw new IOException("connection closed while receiving " + name);
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    progress.update(done);
                }
                progress.finish();
                complete = true;
            } finally {
                out.close();
                if (!complete) {
                    // A transfer cut short leaves no half file behind.
                    file.delete();
                }
            }
        }

        private void writeHeader(WeChatBean.Type type, String name, int length) throws IOException {
            byte[] nameBytes = name.getBytes(CHARSET);
            mmOutStream.write(ConvertUtils.int2bytes(type.ordinal()));
            mmOutStream.write(ConvertUtils.int2bytes(nameBytes.length));
            mmOutStream.write(nameBytes);
            mmOutStream.write(ConvertUtils.int2bytes(length));
        }

        public void sendBytes(final byte[] bytes, final WeChatBean.Type type) {
            submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        writeHeader(type, "", bytes.length);
                        mmOutStream.write(bytes);
                        mmOutStream.flush();
                        mHandler.obtainMessage(MyBtChat.MESSAGE_WRITE, type.ordinal(), bytes.length, bytes).sendToTarget();
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendToast("发送失败:" + e.getMessage());
                    }
                }
            });
        }

        public void sendFile(final File file, final WeChatBean.Type type) {
            submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!file.isFile()) {
                            sendToast("文件不存在:" + file.getPath());
                            return;
                        }
                        if (file.length() > Integer.MAX_VALUE) {
                            sendToast("文件过大:" + file.getName());
                            return;
                        }
                        int length = (int) file.length();
                        writeHeader(type, file.getName(), length);
                        sendBody(file, file.getName(), length);
                        byte[] path = file.getCanonicalPath().getBytes(CHARSET);
                        mHandler.obtainMessage(MyBtChat.MESSAGE_WRITE, type.ordinal(), length, path).sendToTarget();
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendToast("发送失败:" + e.getMessage());
                    }
                }
            });
        }

        public void sendFolder(final File folder) {
            submit(new Runnable() {
                @Override
                public void run() {
                    File zip = new File(mContext.getCacheDir(), "btchat_send_" + System.currentTimeMillis() + ".zip");
                    try {
                        if (!folder.isDirectory()) {
                            sendToast("文件夹不存在:" + folder.getPath());
                            return;
                        }
                        File[] children = folder.listFiles();
                        if (children != null && children.length > 0) {
                            ZipParameters parameters = new ZipParameters();
                            // Entries are relative to the folder; the receiver names the folder.
                            parameters.setIncludeRootFolder(false);
                            try (ZipFile zipFile = new ZipFile(zip)) {
                                zipFile.addFolder(folder, parameters);
                            }
                        }
                        long zipLength = zip.exists() ? zip.length() : 0;
                        if (zipLength > Integer.MAX_VALUE) {
                            sendToast("文件夹过大:" + folder.getName());
                            return;
                        }
                        int length = (int) zipLength;
                        writeHeader(WeChatBean.Type.FOLDER, folder.getName(), length);
                        sendBody(zip, folder.getName(), length);
                        byte[] path = folder.getCanonicalPath().getBytes(CHARSET);
                        mHandler.obtainMessage(MyBtChat.MESSAGE_WRITE, WeChatBean.Type.FOLDER.ordinal(), length, path).sendToTarget();
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendToast("发送失败:" + e.getMessage());
                    } finally {
                        deleteAll(zip);
                    }
                }
            });
        }

        private void sendBody(File file, String name, int length) throws IOException {
            Progress progress = new Progress(MESSAGE_SEND_PROGRESS, "正在发送:" + name, length);
            if (length > 0) {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long done = 0;
                    while (done < length) {
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
                        if (n < 0) {
                            throw new IOException("file shrank while sending " + name);
                        }
                        mmOutStream.write(buffer, 0, n);
                        done += n;
                        progress.update(done);
                    }
                } finally {
                    in.close();
                }
            }
            mmOutStream.flush();
            progress.finish();
        }

        private void submit(Runnable task) {
            try {
                sender.execute(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void cancel() {
            canceled = true;
            sender.shutdownNow();
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            interrupt();
        }
    }

    /**
     * Posts a WeChatBean with percent and speed each time the whole percent changes.
     */
    private class Progress {
        private final int what;
        private final String title;
        private final long total;
        private final long startTime = System.currentTimeMillis();
        private int lastPercent = -1;

        Progress(int what, String title, long total) {
            this.what = what;
            this.title = title;
            this.total = total;
            post(0, 0);
        }

        void update(long done) {
            int percent = total > 0 ? (int) (done * 100 / total) : 100;
            // 100 is left to finish(), once the last byte is through.
            if (percent != lastPercent && percent < 100) {
                post(percent, done);
            }
        }

        void finish() {
            post(100, total);
        }

        private void post(int percent, long done) {
            lastPercent = percent;
            long elapsed = System.currentTimeMillis() - startTime;
            long speed = elapsed > 0 ? done * 1000 / 1024 / elapsed : 0;
            WeChatBean bean = new WeChatBean();
            bean.setProgress(percent == 0 ? title : "");
            bean.setTransSpeed(String.valueOf(speed));
            bean.setUpPercent(String.valueOf(percent));
            bean.setMsg(title);
            bean.setMsgLen((int) total);
            bean.setStatus(percent == 100 ? WeChatBean.Status.SUCCESS : WeChatBean.Status.INPROGRESS);
            mHandler.obtainMessage(what, percent, (int) total, bean).sendToTarget();
        }
    }
}

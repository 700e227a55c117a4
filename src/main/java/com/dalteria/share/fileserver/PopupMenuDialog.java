package com.dalteria.share.fileserver;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.R;
import com.dalteria.myreader.services.WebServerService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows how to reach this device's file server: its LAN address and a QR code of the CSV
 * {TYPE=fileserver, DATA=ip:port, AUTHOR=device} that WebSharedFragment reads after a scan.
 */
public class PopupMenuDialog {

    private static final int QR_SIZE = 600;

    private final Activity activity;
    private Dialog dialog;
    private TextView tvStatus;
    private TextView tvAddress;
    private ImageView ivQrCode;
    private int port = WebServerService.HTTP_PORT;
    private BroadcastReceiver serverReceiver;

    public PopupMenuDialog(Activity activity) {
        this.activity = activity;
    }

    public PopupMenuDialog builder() {
        View view = View.inflate(activity, R.layout.dialog_fileserver_popup, null);
        tvStatus = (TextView) view.findViewById(R.id.tv_popup_status);
        tvAddress = (TextView) view.findViewById(R.id.tv_popup_address);
        ivQrCode = (ImageView) view.findViewById(R.id.iv_popup_qrcode);
        view.findViewById(R.id.btn_popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(activity);
        dialog.setTitle("文件共享");
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                unregisterReceiver();
            }
        });
        tvStatus.setText("文件共享服务已启动");
        return this;
    }

    public PopupMenuDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public PopupMenuDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void show() {
        registerReceiver();
        refresh();
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Follows WebServerService's start/stop broadcasts while shown: the port it got, or its failure.
     */
    private void registerReceiver() {
        if (serverReceiver != null) {
            return;
        }
        serverReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String text = intent.getStringExtra("EXTRA_TEXT");
                if (text != null) {
                    tvStatus.setText(text);
                }
                if (WebServerService.ACTION_START_WEB_SERVICE.equals(intent.getAction())) {
                    port = intent.getIntExtra("EXTRA_DATA", port);
                    refresh();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WebServerService.ACTION_START_WEB_SERVICE);
        filter.addAction(WebServerService.ACTION_STOP_WEB_SERVICE);
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(serverReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(serverReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (serverReceiver != null) {
            activity.unregisterReceiver(serverReceiver);
            serverReceiver = null;
        }
    }

    private void refresh() {
        String hostPort = getLocalIpAddress() + ":" + port;
        tvAddress.setText("在浏览器中打开 http://" + hostPort + "\n或在另一台设备的\"在线共享\"中扫描二维码");

        Map<String, String> map = new LinkedHashMap<>();
        map.put("TYPE", "fileserver");
        map.put("DATA", hostPort);
        map.put("AUTHOR", Build.MODEL);
        Bitmap bitmap = createQrCode(CsvUtil.mapToCsv(map));
        if (bitmap != null) {
            ivQrCode.setImageBitmap(bitmap);
        }
    }

    /**
     * The Wi-Fi address, else the first site-local IPv4 of any interface, else 127.0.0.1.
     */
    private String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                // little-endian int
                return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
            }
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    private static Bitmap createQrCode(String text) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Small working replacement of the camera maker's modified UVC library (served by no registry):
 * watches USB cameras through Android's UsbManager (attach, permission, connect, detach).
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class USBMonitor {
    private static final String TAG = "USBMonitor";
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION.";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device, int size);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final String mPermissionAction;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    private boolean mRegistered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mListener = listener;
        mPermissionAction = ACTION_USB_PERMISSION + mContext.getPackageName();
    }

    public synchronized void register() {
        if (mRegistered) return;
        IntentFilter filter = new IntentFilter(mPermissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mRegistered = true;
        // cameras already plugged in are reported like new ones
        mMainHandler.post(() -> {
            for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                if (mRegistered && isCamera(device)) {
                    mListener.onAttach(device, getCameraCount());
                }
            }
        });
    }

    public synchronized void unregister() {
        if (!mRegistered) return;
        mRegistered = false;
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unregister: " + e);
        }
    }

    public synchronized boolean isRegistered() {
        return mRegistered;
    }

    /** Connects at once when permission is held, else asks the system. */
    public void requestPermission(UsbDevice device) {
        if (device == null) return;
        if (mUsbManager.hasPermission(device)) {
            processConnect(device);
        } else {
            Intent intent = new Intent(mPermissionAction).setPackage(mContext.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
            mUsbManager.requestPermission(device, pi);
        }
    }

    private void processConnect(UsbDevice device) {
        UsbControlBlock block;
        boolean createNew;
        synchronized (mCtrlBlocks) {
            block = mCtrlBlocks.get(device.getDeviceName());
            createNew = block == null;
            if (createNew) {
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection == null) {
                    Log.e(TAG, "processConnect: could not open " + device.getDeviceName());
                    mListener.onCancel(device);
                    return;
                }
                block = new UsbControlBlock(device, connection);
                mCtrlBlocks.put(device.getDeviceName(), block);
            }
        }
        mListener.onConnect(device, block, createNew);
    }

    private static boolean isCamera(UsbDevice device) {
        return DYDeviceType.fromIds(device.getVendorId(), device.getProductId()) != DYDeviceType.NONE;
    }

    private int getCameraCount() {
        int count = 0;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (isCamera(device)) count++;
        }
        return count;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !isCamera(device)) return;
            if (mPermissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device, getCameraCount());
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block;
                synchronized (mCtrlBlocks) {
                    block = mCtrlBlocks.remove(device.getDeviceName());
                }
                if (block != null) {
                    mListener.onDisconnect(device, block);
                    block.close();
                }
                mListener.onDettach(device);
            }
        }
    };

    /** An opened camera: the device and its connection. */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public synchronized UsbDeviceConnection getConnection() {
            return mConnection;
        }

        public synchronized void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }
}

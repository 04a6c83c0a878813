package com.dorralin.wcc.ui.preview;

import android.hardware.SensorEventListener;
import android.os.Handler;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.ModePreviewListener;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;

public class PreviewFragment extends BaseFragment<FragmentPreviewBinding> implements SensorEventListener, IDecodeStateUICallback, IUVCStatusCallBack, ITextureViewAutoGainStateCallback, CameraViewInterface.Callback, ModePreviewListener, NumberPickerView.OnValueChangeListener, PhotoCallback {

    private UVCCameraHandler mUvcCameraHandler;


    /**
     * Queues delayed register writes through the UVC camera handler. Each write packs the
     * register address into the high byte and the data byte into the low byte.
     */
    public class SendCommand {
        int psitionAndValue0 = 0, psitionAndValue1 = 0, psitionAndValue2 = 0, psitionAndValue3 = 0;
        /**
         * Stays -1 until a float write completes; the short and byte commands never update it.
         */
        int result = -1;

        // The writes run later on the handler, so the returned value is the result of an earlier write.
        public int sendFloatCommand(int position, byte d1, byte d2, byte d3, byte d4, int time1, int time2, int time3, int time4, int timeAll) {
            // The mask stops a negative byte from sign-extending over the address: position 0x10
            // with d1 (byte) 0x80 packs to 0x1080, not 0xFFFFFF80.
            psitionAndValue0 = (d1 & 0xFF) | position << 8;
            // Handler() binds to the calling thread's Looper, so this must be called from a thread
            // that has one, and the writes run on that thread.
            Handler handler = new Handler();
            // Posted tasks read the fields when they run, so another call on this instance before
            // the delays end changes what earlier tasks send.
            handler.postDelayed(() -> {
                result = PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue0);
            }, time1);

            psitionAndValue1 = (d2 & 0xFF) | (position + 1) << 8;
            handler.postDelayed(() -> {
                result = PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue1);
            }, time2);

            psitionAndValue2 = ((position + 2) << 8) | (d3 & 0xFF);
            handler.postDelayed(() -> {
                result = PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue2);
            }, time3);

            psitionAndValue3 = ((position + 3) << 8) | (d4 & 0xFF);
            handler.postDelayed(() -> {
                result = PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue3);
            }, time4);
            // The refresh follows all writes only when timeAll exceeds every per-byte delay.
            handler.postDelayed(() -> {
                PreviewFragment.this.mUvcCameraHandler.whenShutRefresh();
            }, timeAll);
            return result;
        }


        private void whenChangeTempPara() {
            if (PreviewFragment.this.mUvcCameraHandler != null) {
                PreviewFragment.this.mUvcCameraHandler.whenChangeTempPara();
            }
        }

        /**
         * Writes d1 to position and d2 to position + 1.
         */
        public void sendShortCommand(int position, byte d1, byte d2, int time1, int time2, int timeAll) {
            psitionAndValue0 = (d1 & 0xFF) | position << 8;
            Handler handler = new Handler();
            handler.postDelayed(() -> PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue0), time1);

            psitionAndValue1 = ((position + 1) << 8) | (d2 & 0xFF);
            handler.postDelayed(() -> PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue1), time2);
            handler.postDelayed(() -> {
                PreviewFragment.this.mUvcCameraHandler.whenShutRefresh();
            }, timeAll);

        }

        public void sendByteCommand(int position, byte d1, int time) {
            psitionAndValue0 = ((position) << 8) | (d1 & 0xFF);
            Handler handler = new Handler();
            handler.postDelayed(() -> PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue0), time);
            // The refresh runs 20 ms after the single write.
            handler.postDelayed(() -> {
                PreviewFragment.this.mUvcCameraHandler.whenShutRefresh();
            }, time + 20);
        }
    }


}

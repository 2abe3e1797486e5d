package veldenia.ambi.barcodereader.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import veldenia.ambi.util.CasaLog;

import java.io.IOException;

/**
 * Camera screen that scans barcodes with the Google vision library. The first barcode read is
 * returned in the "Barcode" extra with CommonStatusCodes.SUCCESS; leaving the screen returns no
 * data.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Detector.Processor<Barcode>, Runnable {
    public static final String BarcodeObject = "Barcode";
    private static final int CAMERA_PERMISSION_REQUEST = 2;

    private SurfaceView preview;
    private CameraSource cameraSource;
    private boolean surfaceReady;
    private Barcode barcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);

        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        detector.setProcessor(this);
        cameraSource = new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
    }

    /**
     * Starts the preview once the surface exists and the camera may be used.
     */
    private void startCamera() {
        if (!surfaceReady || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            cameraSource.start(preview.getHolder());
        } catch (IOException e) {
            CasaLog.error("BarcodeCaptureActivity: camera failed to start", e);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startCamera();
        else
            finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }

    /**
     * Runs on the detector's thread; the result is handed to the UI thread once.
     */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> items = detections.getDetectedItems();
        if (items.size() > 0 && barcode == null) {
            barcode = items.valueAt(0);
            runOnUiThread(this);
        }
    }

    @Override
    public void run() {
        Intent data = new Intent();
        data.putExtra(BarcodeObject, barcode);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    @Override
    public void release() {}
}

/*
 * Opens the camera once a preview surface exists and camera permission is held, then takes preview
 * frames one at a time and decodes each on a background thread as a QR code only. A frame without
 * a code leads to a request for the next frame; a decoded frame closes the camera and ends the
 * screen. The hasSurface and decoding flags control when scanning starts and keep only one decode
 * running at a time.
 */
package quarerio.ui.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.pritero.quarerio.R;
import com.rd.zxing.AsyncTaskExecInterface;
import com.rd.zxing.CameraManager;
import com.rd.zxing.IntentSource;
import com.y2w.uikit.utils.ToastUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code with the camera. Started for a result, it returns the decoded text as "msg"
 * with RESULT_OK; started plainly, it shows the text. Without a camera the preview stays empty.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final CameraManager cameraManager = new CameraManager();
    /**
     * A single reader is reused for every frame: it is limited to QR codes in onCreate and reset
     * after each decode.
     */
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    /**
     * Runs decode tasks on AsyncTask's shared thread pool instead of its default serial executor.
     */
    private final AsyncTaskExecInterface taskExec = new AsyncTaskExecInterface() {
        @Override
        public <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    };
    /**
     * NATIVE_APP_INTENT when started for a result, otherwise NONE; handleDecode uses it to choose
     * between returning the text and showing it.
     */
    private IntentSource source;
    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; startScan needs the holder's surface to
     * exist before it can open the camera onto it.
     */
    private boolean hasSurface;
    /**
     * Set while a frame is being decoded, so onPreviewFrame drops frames until onPostExecute
     * clears it.
     */
    private boolean decoding;
    private TextView tv_capture_hint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        initActionBar();
        // getCallingActivity is non-null only when this screen was started with
        // startActivityForResult.
        source = getCallingActivity() != null ? IntentSource.NATIVE_APP_INTENT : IntentSource.NONE;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        multiFormatReader.setHints(hints);
        tv_capture_hint = (TextView) findViewById(R.id.tv_capture_hint);
        surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        surfaceHolder.addCallback(this);
        // On first run without the permission, startScan returns early, and scanning begins from
        // onRequestPermissionsResult instead.
        if (!cameraAllowed()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    private boolean cameraAllowed() {
        // Below API 23 the permission is granted at install time, so there is no runtime check.
        return Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are not read; startScan checks the permission again,
        // so after a denial it returns and the preview stays empty.
        if (hasSurface) startScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the surface can still exist, so the camera is reopened here; on a fresh
        // start surfaceCreated does it instead.
        if (hasSurface) startScan();
    }

    @Override
    protected void onPause() {
        // Releases the camera on every pause; onResume or surfaceCreated opens it again.
        cameraManager.closeDriver();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startScan();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void startScan() {
        if (!cameraAllowed()) return;
        // Closes the camera first, because startScan can be reached from onResume, surfaceCreated
        // and the permission result, so each call begins with a closed camera.
        cameraManager.closeDriver();
        if (cameraManager.openDriver(surfaceHolder)) {
            // Asks for a frame; after a failed decode, onPostExecute asks for the next one.
            cameraManager.requestPreviewFrame(this);
        } else {
            tv_capture_hint.setText(R.string.capture_no_camera);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoding || data == null) return;
        decoding = true;
        // The preview size gives the dimensions of the frame buffer; for example, 640×480 means
        // the first 307200 bytes are the luminance plane.
        Camera.Size size = camera.getParameters().getPreviewSize();
        taskExec.execute(new DecodeTask(size.width, size.height), data);
    }

    /** Decodes one preview frame (its Y plane) off the UI thread; null when it holds no QR code. */
    private class DecodeTask extends AsyncTask<byte[], Void, String> {
        private final int width;
        private final int height;

        DecodeTask(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        protected String doInBackground(byte[]... data) {
            try {
                // Uses the whole frame as the crop area, not mirrored, reading only the Y bytes of
                // the frame.
                PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(data[0], width, height, 0, 0, width, height, false);
                return multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(luminance))).getText();
            } catch (ReaderException e) {
                return null;
            } catch (IllegalArgumentException e) {
                return null;
            } finally {
                // Reset after every attempt, whether it succeeded or failed, so no state from one
                // frame carries into the next.
                multiFormatReader.reset();
            }
        }

        @Override
        protected void onPostExecute(String text) {
            // Cleared before the branch so the next frame can start a decode.
            decoding = false;
            if (text != null) {
                handleDecode(text);
            } else if (!isFinishing()) {
                cameraManager.requestPreviewFrame(CaptureActivity.this);
            }
        }
    }

    private void handleDecode(String text) {
        // Releases the camera before reporting, so no more frames arrive while the screen closes.
        cameraManager.closeDriver();
        if (source == IntentSource.NATIVE_APP_INTENT) {
            Intent intent = new Intent();
            intent.putExtra("msg", text);
            setResult(RESULT_OK, intent);
        } else {
            ToastUtil.ToastMessage(this, text);
        }
        finish();
    }

    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(getResources().getString(R.string.capture_title));
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

/*
 * Shows a live camera preview for a mark, lets the user take and confirm one photo, and hands it
 * on to RegistrarPontoActivity through AppController.ponto.photo as a base64 string. The
 * SurfaceHolder callbacks open the camera, preferring the front-facing one, when the surface
 * exists and release it when it goes away; onPause releases it too and onResume reopens it. A tap
 * on the preview runs capture, whose JPEG callback decodes, maybe rotates and encodes the picture,
 * then opens a confirm dialog or, on failure, a retry dialog. The flip button swaps camera ids 0
 * and 1, and the back key chooses a previous screen from AppController flags. mCamera,
 * currentCameraId, isFrontCamera and capturing are shared by all these paths, and mCamera is null
 * whenever no camera is held.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.Functions;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ClockVO;
import br.com.dorvotia.mobponto.vo.LastMarkEmployeeVO;

import java.io.IOException;

/**
 * Implements SurfaceHolder.Callback so the surface's lifecycle, not onCreate, decides when the
 * camera is opened and released.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Kept in a field so the SIM handler of confirmPhoto can dismiss the dialog it belongs to;
     * dialogError uses its own local dialog instead.
     */
    AlertDialog alertDialog;
    /**
     * Null whenever no camera is held, after release in onPause, surfaceDestroyed or the flip
     * handler; the methods that use it check for null or catch the failure.
     */
    private Camera mCamera;
    /**
     * Starts true and is set false when the camera is released or a photo is accepted;
     * surfaceChanged calls stopPreview only while it is true.
     */
    private boolean previewRunning = true;
    int dot = 200; // Length of a Morse Code "dot" in milliseconds
    int dash = 500; // Length of a Morse Code "dash" in milliseconds
    int short_gap = 200; // Length of Gap Between dots/dashes
    int medium_gap = 500; // Length of Gap Between Letters
    int long_gap = 1000; // Length of Gap Between Words
    /**
     * Built from the lengths above when the object is made, so success is {0, 200, 500, 200, 500}
     * and error is {0, 200, 200, 200, 200}; changing dot or dash afterwards leaves these arrays as
     * they are.
     */
    long[] success = new long[]{0, dot, dash, dot, dash};
    long[] error = new long[]{0, dot, short_gap, dot, short_gap};

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView flipCamera;

    /**
     * Index given to Camera.open and Camera.getCameraInfo; the flip handler only toggles it
     * between 0 and 1, while getFrontFacingCameraId may set it to whatever index is front-facing.
     */
    private int currentCameraId = 0;
    // True from takePicture until its photo arrives, so a second tap does not capture again.
    private boolean capturing = false;

    /**
     * Set from the "barcode" extra: "true" sends the back key to EmpregadoCPFActivity, and the
     * value is forwarded to RegistrarPontoActivity when modeMarking is 2. It stays "" when there
     * are no extras and becomes null when the key is missing.
     */
    private String barcode = "";
    /**
     * Holds a Configuration orientation constant, not a Surface rotation. It is 0,
     * ORIENTATION_UNDEFINED, until the first configuration change, so capture treats the screen as
     * portrait until then.
     */
    private int rotation = 0;

    /**
     * Chooses the sign of the 90 degree turn applied to captured bitmaps: -90 for front, 90 for
     * back.
     */
    boolean isFrontCamera = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.otherActivity = this;
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs after setContentView because it looks up the flip button and the surface view in
        // that layout.
        createActions();

        Bundle bundle = null;
        // getExtras returns null when the intent has none; getString then throws, the exception is
        // swallowed, and barcode keeps its "" default.
        try {
            bundle = getIntent().getExtras();
            barcode = bundle.getString("barcode");
        } catch (Exception ex) {
        } finally {
            if (bundle != null)
                bundle.clear();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation for capture's rotation choice and reapplies the preview
        // orientation for the new display rotation.
        rotation = newConfig.orientation;
        setCameraDisplayOrientation(mCamera);
    }

    // Botão voltar
    private void doBackScreen() {
        // Picks the screen to return to, in order of priority, and finishes this one. The database
        // is opened only for the last-mark and locaisPorFuncionario lookups. Success or failure,
        // the finally block closes it and clears numeroAtendimento and photo, so nothing chosen
        // here reaches the next mark.
        DbAdapter db = null;
        try {
            db = new DbAdapter(getApplicationContext());
            db.open();

            // The "true" barcode extra comes before every other flag and returns to
            // EmpregadoCPFActivity, passing the same flag along.
            if (barcode != null && barcode.equals("true")) {
                finish();
                MyIntent intent = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class);
                intent.addBundle("barcode", "true");
                intent.finalize();
                startActivity(intent.getIntent());
            } else if (AppController.useDescanco || AppController.ponto.useDescanco) {
                ClockVO clock = SharedClock.getTime(getApplicationContext());
                LastMarkEmployeeVO ultPonto = db.getUltPontoByEmployee(AppController.ponto.id_employee);
                int today = clock.day;
                int monthToday = clock.month;
                // Counts as not yet marked today when ponto1 is empty or the last mark's day or
                // month differs from the clock's. For example, a last mark on day 4 against a
                // clock showing day 5 of the same month goes back to the selection screens; a day
                // 5 mark with ponto1 set goes to AtendimentoActivity or TipoOperacaoActivity.
                if (StringUtils.isEmpty(ultPonto.ponto1) || ultPonto.day != today || ultPonto.month != monthToday) {
                    // In every branch, useNumeroAtendimento with parada other than 1 wins over the
                    // employee-selection screens.
                    if (AppController.useNumeroAtendimento && AppController.ponto.parada != 1) {
                        finish();
                        startActivity(new MyIntent(this.getApplicationContext(), AtendimentoActivity.class).getIntent());
                    } else if (db.locaisPorFuncionario()) {
                        finish();
                        startActivity(new MyIntent(this.getApplicationContext(), TipoOperacaoActivity.class).getIntent());
                    } else if (AppController.modeMarking == 0) {
                        finish();
                        startActivity(new MyIntent(this.getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
                    } else if (AppController.modeMarking == 1) {
                        finish();
                        startActivity(new MyIntent(this.getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
                    } else if (AppController.modeMarking == 2) {
                        finish();
                        startActivity(new MyIntent(this.getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
                    }
                } else {
                    if (AppController.useNumeroAtendimento && AppController.ponto.parada != 1) {
                        finish();
                        startActivity(new MyIntent(this.getApplicationContext(), AtendimentoActivity.class).getIntent());
                    } else {
                        finish();
                        startActivity(new MyIntent(getApplicationContext(), TipoOperacaoActivity.class).getIntent());
                    }
                }
            } else if (AppController.useNumeroAtendimento && AppController.ponto.parada != 1) {
                finish();
                startActivity(new MyIntent(this.getApplicationContext(), AtendimentoActivity.class).getIntent());
            } else if (AppController.useSubstituto) {
                finish();
                startActivity(new MyIntent(this.getApplicationContext(), ListaSubstitutoActivity.class).getIntent());
            } else if (db.locaisPorFuncionario()) {
                finish();
                startActivity(new MyIntent(this.getApplicationContext(), LocaisActivity.class).getIntent());
            } else if (AppController.modeMarking == 0) {
                finish();
                startActivity(new MyIntent(this.getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
            } else if (AppController.modeMarking == 1) {
                finish();
                startActivity(new MyIntent(this.getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
            } else if (AppController.modeMarking == 2) {
                finish();
                startActivity(new MyIntent(this.getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
            }
        } catch (Exception ex) {
            // The failure is reported under its code; the finally block below still runs.
            new ShowError(this).show("Mob633", ex, false);
        } finally {
            if (db != null)
                db.close();

            AppController.ponto.numeroAtendimento = "";
            AppController.ponto.photo = null;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Detaching the callback keeps surface events from reaching this activity while it
            // leaves; the camera itself is released in onPause.
            if (surfaceHolder != null) {
                surfaceHolder.removeCallback(this);
                surfaceHolder = null;
            }
        } catch (Exception ex) {
        }
        doBackScreen();
        // Also finishes this activity, which covers the case where doBackScreen started no other
        // screen.
        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    private void createActions() {
        try {
            // Only registers the callback here; the camera opens in surfaceCreated once the
            // surface exists.
            flipCamera = (ImageView) findViewById(R.id.flipCamera);
            surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // The flip button is hidden before API 9 or with one camera; the short-circuit keeps
            // getNumberOfCameras, which needs API 9, from being called on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || Camera.getNumberOfCameras() <= 1) {
                flipCamera.setVisibility(View.GONE);
            }
            flipCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Android hands a camera to one user at a time, so the current one is stopped
                    // and released before another id is opened.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        if (mCamera != null) {
                            mCamera.stopPreview();
                            try {
                                mCamera.release();
                            } catch (Exception ex) {
                            }
                            mCamera = null;
                        }
                        // isFrontCamera follows the new id rather than CameraInfo. If
                        // getFrontFacingCameraId picked an index other than 0 or 1, the first tap
                        // switches to 0.
                        if (currentCameraId == 0) {
                            currentCameraId = 1;
                            isFrontCamera = true;
                        } else {
                            currentCameraId = 0;
                            isFrontCamera = false;
                        }
                        // If opening fails, mCamera stays null, so later taps return early in
                        // capture until a camera is opened again.
                        try {
                            mCamera = Camera.open(currentCameraId);
                            setCameraDisplayOrientation(mCamera);
                            mCamera.setPreviewDisplay(surfaceHolder);
                            mCamera.startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            surfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any tap on the preview tries a capture; capture ignores it while another one
                    // is in progress.
                    capture();
                }
            });
        } catch (Exception ex) {
            // If the views cannot be set up, the mark goes on to RegistrarPontoActivity without a
            // photo.
            finish();
            startActivity(new MyIntent(this.getApplicationContext(), RegistrarPontoActivity.class).getIntent());
        }
    }

    @SuppressLint("NewApi")
    private void capture() {
        // Returns with no camera or while a capture is pending; the flag is cleared at the start
        // of the JPEG callback.
        if (mCamera == null || capturing) return;
        capturing = true;
        playSound();
        // Only the JPEG callback is given, with no shutter, raw or postview callbacks. The Camera
        // API stops the preview when it takes a picture, so each dialog that follows restarts it.
        mCamera.takePicture(null, null, null,
                new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data,
                                               Camera camera) {
                        // Cleared before any decoding, so a failed decode or an exception still
                        // lets the user take the photo again.
                        capturing = false;
                        try {
                            if (data != null) {
                                // The JPEG bytes are decoded through Functions with 100 and 100 as
                                // arguments; a null bitmap leads to the retry dialog.
                                Bitmap bitmap = Functions.decodeSampledBitmapFromByteArray(data, 100, 100);
                                if (bitmap != null) {
                                    // Rotate image
                                    if (isFrontCamera) {
                                        // Rotation happens only in portrait or undefined
                                        // orientation; a landscape picture is kept as taken. For
                                        // example, with the back camera and rotation still 0, the
                                        // bitmap is turned 90 degrees.
                                        if (rotation == Configuration.ORIENTATION_PORTRAIT || rotation == Configuration.ORIENTATION_UNDEFINED)
                                            bitmap = rotateImage(bitmap, -90);
                                    } else {
                                        if (rotation == Configuration.ORIENTATION_PORTRAIT || rotation == Configuration.ORIENTATION_UNDEFINED)
                                            bitmap = rotateImage(bitmap, 90);
                                    }
                                    // Nothing is stored yet; the encoded image is only kept in
                                    // ponto.photo if the user answers SIM.
                                    String image_base64 = Functions.bitmapToBase64(bitmap);
                                    confirmPhoto(image_base64);
                                } else {
                                    // Each failure path, a null bitmap, null data or an exception,
                                    // opens the same retry dialog, with a different tag in the
                                    // text.
                                    dialogError("", "Não foi possével capturar a foto (CNN).\n\nTentar novamente?");
                                }
                            } else {
                                dialogError("", "Não foi possível capturar a foto (PHN).\n\nTentar novamente?");
                            }
                        } catch (Exception ex) {
                            dialogError("", "Não foi possível capturar a foto (EXP).\n\nTentar novamente?");
                        }
                    }
                });
    }

    /**
     * Builds a rotated, filtered copy and recycles the source, so callers must use only the
     * returned bitmap. A 100x75 bitmap turned 90 degrees comes back as 75x100. Null is returned
     * unchanged.
     */
    private Bitmap rotateImage(Bitmap bitmap, int degree) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = rotatedBitmap;
        }
        return bitmap;
    }

    @Override
    @SuppressLint("NewApi")
    public void surfaceCreated(SurfaceHolder holder) {
        // Before API 9 the default camera is opened. From API 9 on, the front-facing id is tried
        // first, and that lookup also sets currentCameraId and isFrontCamera. If that open fails,
        // Camera.open() falls back to the first back-facing camera. onResume calls this method as
        // well.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                mCamera = Camera.open();
            } else {
                try {
                    mCamera = Camera.open(getFrontFacingCameraId());
                } catch (Exception e) {
                    mCamera = Camera.open();
                }
            }
            // Parameters, including the preview size, are applied before startPreview, because the
            // preview size cannot be changed while the preview runs.
            setCameraDisplayOrientation(mCamera);

            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            // Also a camera in use or that cannot be opened: the mark goes on without a photo.
            finish();
            startActivity(new MyIntent(this.getApplicationContext(), RegistrarPontoActivity.class).getIntent());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            // When mCamera is null, getParameters throws and the exception is swallowed, so a
            // surface change does nothing.
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            int height = previewSize.height;
            int width = previewSize.width;
            // After a release or an accepted photo, previewRunning is false and only startPreview
            // runs.
            if (previewRunning) {
                if (mCamera != null)
                    mCamera.stopPreview();
            }
            mCamera.startPreview();
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // Releasing here frees the camera for other apps; nulling the field makes the other
            // methods see that no camera is held.
            if (mCamera != null) {
                mCamera.stopPreview();
                try {
                    mCamera.release();
                } catch (Exception ex) {
                }
                mCamera = null;

                previewRunning = false;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The camera is exclusive, so it is given up on every pause, even when the surface
            // survives the pause.
            if (mCamera != null) {
                mCamera.stopPreview();
                try {
                    mCamera.release();
                } catch (Exception ex) {
                }
                // Cleared so nothing uses the released camera; onResume opens it again.
                mCamera = null;

                previewRunning = false;
            }
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause that kept the surface, the camera released in onPause is opened again.
        if (mCamera == null && surfaceHolder != null && surfaceHolder.getSurface().isValid()) {
            // On the first start the surface is not valid yet, so opening is left to
            // surfaceCreated and the camera is not opened twice.
            surfaceCreated(surfaceHolder);
        }
    }

    @SuppressLint("NewApi")
    private void playSound() {
        try {
            // From API 16 on the system shutter sound is used. Below that, a raw resource named
            // "camera" is looked up by name; if it is missing, create returns null and the outer
            // catch leaves the shot silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                MediaActionSound sound = new MediaActionSound();
                sound.play(MediaActionSound.SHUTTER_CLICK);
            } else {
                final MediaPlayer mMediaPlayer = MediaPlayer.create(this, this.getResources().getIdentifier("camera", "raw", this.getPackageName()));
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each shot creates its own player, so it is released after playing.
                        mp.release();
                    }
                });
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.reset();
                }
                try {
                    mMediaPlayer.start();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
        }
    }

    @SuppressLint("NewApi")
    public void setCameraDisplayOrientation(Camera camera) {
        // Does nothing before API 9, where CameraInfo is not available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Orientation info comes from the camera now open, currentCameraId.
            android.hardware.Camera.getCameraInfo(currentCameraId, info);

            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            // This local shadows the rotation field: it is the display's Surface rotation, not the
            // Configuration orientation used by capture.
            int rotation = wm.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int result;
            // Front camera example: sensor orientation 270 at ROTATION_0 gives (270 + 0) % 360 =
            // 270, then (360 - 270) % 360 = 90. Back camera example: orientation 90 at ROTATION_90
            // gives (90 - 90 + 360) % 360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            Camera.Parameters parameters = camera.getParameters();
            try {
                parameters.setJpegQuality(100);
                // need to rotate picture here
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // The rotation set on the JPEG is fixed per facing, 270 front and 0 back,
                    // whatever the display rotation; capture then turns the decoded bitmap again
                    // in portrait.
                    parameters.setRotation(270);
                } else {
                    parameters.setRotation(0);
                }
                // Takes the first supported picture size with width at least 640 and height at
                // most 480. From [1920x1080, 640x480], 1920x1080 fails on height and 640x480 is
                // chosen. The preview uses that size only if it is also a supported preview size.
                // If no size matches, the defaults stay.
                for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                    if (640 <= size.width & size.height <= 480) {
                        //for preview, when the camera also previews at that size
                        if (parameters.getSupportedPreviewSizes().contains(size))
                            parameters.setPreviewSize(size.width, size.height);
                        //for photo
                        parameters.setPictureSize(size.width, size.height);
                        break;
                    }
                }
            } catch (Exception ex) {

            }
            // Each step has its own try, so a rejected parameter set does not keep the display
            // orientation from being applied.
            try {
                camera.setParameters(parameters);
            } catch (Exception ex) {

            }
            try {
                camera.setDisplayOrientation(result);
            } catch (Exception ex) {

            }
        }
    }

    @SuppressLint("NewApi")
    private int getFrontFacingCameraId() {
        // Returns the first front-facing index and sets currentCameraId and isFrontCamera to
        // match. With no front camera it returns 0, leaves currentCameraId as it was and sets
        // isFrontCamera false. Before API 9 it returns 0.
        int cameraId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    currentCameraId = i;
                    isFrontCamera = true;
                    break;
                }
                isFrontCamera = false;
            }
        }
        return cameraId;
    }

    private void confirmPhoto(final String encodedImage) {
        // Placed at the bottom so the frozen preview above stays visible while the user decides.
        alertDialog = new AlertDialog.Builder(CameraActivity.this).create();
        alertDialog.setMessage("Confirma foto?");
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();  //Get Dialog Window attributes
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;             //Apply the new attribute
        alertDialog.getWindow().setAttributes(params);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                "SIM",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Accepting stops the preview, stores the photo in the shared ponto
                            // and goes to RegistrarPontoActivity, adding barcode only when
                            // modeMarking is 2.
                            if (alertDialog != null)
                                alertDialog.dismiss();
                            if (mCamera != null) {
                                try {
                                    mCamera.stopPreview();
                                } catch (Exception ex) {
                                }
                                previewRunning = false;
                            }

                            AppController.ponto.photo = encodedImage;
                            finish();
                            if (AppController.modeMarking == 2) {
                                MyIntent intent = new MyIntent(getApplicationContext(), RegistrarPontoActivity.class);
                                intent.addBundle("barcode", barcode);
                                intent.finalize();
                                startActivity(intent.getIntent());
                            } else {
                                startActivity(new MyIntent(getApplicationContext(), RegistrarPontoActivity.class).getIntent());
                            }
                        } catch (Exception ex) {
                            new ShowError(CameraActivity.this).show("Mob501", ex, false);
                        }
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                "NÃO",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Declining restarts the preview that takePicture stopped, so a new tap
                        // can capture again.
                        if (mCamera != null) {
                            mCamera.stopPreview();
                            mCamera.startPreview();
                        }
                    }
                });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                // The back key is consumed, so it cannot leave the screen while the dialog is
                // shown.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        alertDialog.show();
    }

    @SuppressLint("NewApi")
    private void dialogError(String title, String message) {
        // The dialog is local, so the confirm dialog held in the alertDialog field is not
        // replaced.
        AlertDialog alertDialog = new AlertDialog.Builder(CameraActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                "Sim",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        try {
                            // Retrying restarts the preview. If the camera was released meanwhile,
                            // for example by onPause, it reopens the current id on the existing
                            // surface, and any failure is swallowed.
                            if (mCamera != null) {
                                mCamera.stopPreview();
                                mCamera.startPreview();
                            } else {
                                mCamera = Camera.open(currentCameraId);
                                setCameraDisplayOrientation(mCamera);
                                mCamera.setPreviewDisplay(surfaceHolder);
                                mCamera.startPreview();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                "Não",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        try {
                            // Giving up stores "" as the photo and continues to
                            // RegistrarPontoActivity the same way an accepted photo does.
                            AppController.ponto.photo = "";
                            finish();
                            if (AppController.modeMarking == 2) {
                                MyIntent intent = new MyIntent(getApplicationContext(), RegistrarPontoActivity.class);
                                intent.addBundle("barcode", barcode);
                                intent.finalize();
                                startActivity(intent.getIntent());
                            } else {
                                startActivity(new MyIntent(getApplicationContext(), RegistrarPontoActivity.class).getIntent());
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        // Together with the key listener, the user has to choose Sim or Não to close this dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu has no entries.
        return true;
    }
}

/*
 * Takes the photo for a time mark. On start it checks the camera and storage-read permissions,
 * then has an external camera app write a JPEG into a temp file that is exposed through a
 * FileProvider. When the camera returns OK, a background task decodes that file into a small
 * bitmap, turns it into Base64, deletes the file and passes the string to the registration screen
 * through the shared AppController.ponto. Refused permissions or a "Não" in the retry dialog also
 * go on to that screen, with an empty photo. Back instead routes to an earlier screen, chosen from
 * AppController flags and the employee's last mark in the database, and clears the pending photo
 * and service number. imageFilePath carries the temp file's path from capture to processing and
 * survives recreation through the saved instance state.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.Functions;
import br.com.dorvotia.mobponto.util.ImageUtil;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ClockVO;
import br.com.dorvotia.mobponto.vo.LastMarkEmployeeVO;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Camera7Activity extends Activity {

    /**
     * Request codes: 1 is matched in onActivityResult, and 2 and 5 are matched in
     * onRequestPermissionsResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_READ_STORAGE = 2;
    static final int REQUEST_CAMERA_GRANT = 5;
    Button btnIniciar, btnVoltar;
    /**
     * Filled from the "barcode" extra. When it is empty, the camera intent gets the facing extra,
     * and the value "true" makes doBackScreen return to the CPF screen in barcode mode.
     */
    private String barcode = "";
    /**
     * Set by createImageFile before the camera starts, and read by onActivityResult to find the
     * captured photo.
     */
    String imageFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppController.otherActivity = this;
        // Must run before setContentView, or Android throws once the content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera7);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        this.getWindow().setAttributes(params);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Also starts the capture flow right away when permissions are already granted, so the
        // camera opens without a tap.
        createActions();
        // The photo's path, when the system recreated this screen while the camera app was open.
        if (savedInstanceState != null) imageFilePath = savedInstanceState.getString("imageFilePath");
        Bundle extras = null;

        // With no extras, getExtras returns null and the NullPointerException is swallowed,
        // leaving barcode as "". A missing key instead makes barcode null.
        try {
            extras = getIntent().getExtras();
            barcode = extras.getString("barcode");
        } catch (Exception localException) {
        } finally {
            if (extras != null) extras.clear();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated activity would not know which file the camera app wrote to.
        outState.putString("imageFilePath", imageFilePath);
    }

    @Override
    public void onBackPressed() {
        // doBackScreen finishes this screen and starts the chosen one before the default back
        // handling runs.
        doBackScreen();
        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    private void createActions() {
        try {
            btnVoltar = (Button) findViewById(R.id.btnVoltarFoto);
            btnIniciar = (Button) findViewById(R.id.btnOpenCamera);

            btnVoltar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBackScreen();
                }
            });

            btnIniciar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ContextCompat.checkSelfPermission(Camera7Activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Runtime requests exist only from Android M. Below it, a missing camera
                        // permission leads to no request and the tap does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{
                                    Manifest.permission.CAMERA
                            }, REQUEST_CAMERA_GRANT);
                        }
                    } else {
                        // permissionRead returns false after asking for storage access, and
                        // capture then resumes from onRequestPermissionsResult with code 2.
                        if(permissionRead()) dispatchTakePictureIntent();
                    }
                }
            });

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{
                            Manifest.permission.CAMERA
                    }, REQUEST_CAMERA_GRANT);
                }
            } else {
                if(permissionRead()) dispatchTakePictureIntent();
            }
        } catch (Exception e) {
            ShowError se = new ShowError(this);
            // Any failure while wiring the views is reported under code "Mob605".
            se.show("Mob605", e, false);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_GRANT) {
            // An empty grantResults array, as from an interrupted request, counts as a denial, and
            // the flow goes on to registration without a photo.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Regitrado: Usuário não concedeu permissão para usar a camera", Toast.LENGTH_SHORT).show();
                doNextScreen("");
            } else if(permissionRead()) {
                dispatchTakePictureIntent();
            }
        } else if(requestCode == REQUEST_READ_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                Toast.makeText(this, "Regitrado: Usuário não concedeu permissão para leitura", Toast.LENGTH_SHORT).show();
                doNextScreen("");
            }
        }
    }

    @SuppressLint("NewApi")
    private File createImageFile() throws Exception {
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        boolean foiGerado = false;
        File image = null;
        int countTry = 1;
        // Up to 5 attempts to get an existing temp file whose name has no '-'
        while(!foiGerado) {
            if (image == null || !image.exists() || (image.getName() != null && image.getName().contains("-"))) {
                try {
                    if (image != null) {
                        try {
                            image.delete();
                        } catch (Exception localException) {
                        }
                    }
                    image = null;
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    Date date = new Date();
                    // The prefix is "IMG_" plus the yyyyMMdd_HHmmss time plus "_". createTempFile
                    // appends a generated part and ".jpg".
                    String fileName = "IMG_" + formatter.format(date) + "_";
                    image = File.createTempFile(fileName, ".jpg", storageDir);
                } catch (Exception localException) {
                    image = null;
                }
            } else foiGerado = true;
            if (countTry >= 5) foiGerado = true;
            countTry++;
        }

        // If the last creation attempt failed, image is null and this line throws a
        // NullPointerException, which dispatchTakePictureIntent handles like any other failure.
        if (!image.exists()) throw new Exception("Não foi possível criar o arquivo");
        if (image.getName().contains("-")) throw new Exception("Não foi possível criar o arquivo (negative)");
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    @SuppressLint("NewApi")
    private void dispatchTakePictureIntent() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = createImageFile();
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority must match a FileProvider declared for this app, and the file
                    // must lie in one of its configured paths. Otherwise getUriForFile throws and
                    // the EXP dialog is shown.
                    Uri photoURI = FileProvider.getUriForFile(this, "br.com.dorvotia.mobponto.provider", photoFile);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Added only when barcode is empty.
                    if(StringUtils.isEmpty(barcode)) takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                    if(photoURI != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // The outcome comes back in onActivityResult with REQUEST_IMAGE_CAPTURE.
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    } else dialogError("Aviso", "Não foi possível capturar a foto ( URI ).\n\n Tentar novamente?");
                } else dialogError("Aviso", "Não foi possível capturar a foto ( PFN ).\n\n Tentar novamente?");
            } else dialogError("Aviso", "Não foi possível capturar a foto ( PKMN ).\n\n Tentar novamente?");
        } catch (Exception e) {
            dialogError("Aviso", "Não foi possível capturar a foto (EXP).\n\nTentar novamente?");
        }
    }

    /**
     * Converts the captured file into a Base64 string off the main thread. exception carries any
     * failure from onPreExecute or doInBackground to onPostExecute.
     */
    private class ProcessImageAsyncTask extends AsyncTask<String, Void, String> {
        Exception exception = null;
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            try {
                progress = new ProgressDialog(Camera7Activity.this);
                progress.setMessage("Processando a imagem, aguarde...");
                // Dismissing this dialog does not cancel the task. isCancelled below only reacts
                // to an explicit cancel() call.
                progress.setCancelable(true);
                progress.show();

            } catch (Exception e) {
                // A stored error here is never reset by doInBackground, so the run ends in the
                // retry dialog even if decoding succeeds.
                exception = e;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            File imageFile = null;
            Bitmap imgBMP = null;
            String result = "";

            try {
                String filePath = params[0];
                if(StringUtils.isEmpty(filePath)) throw new Exception("Não foi possível salvar a imagem (PATH).\n\nTentar novamente?");

                imageFile = new File(filePath);
                if(imageFile == null || !imageFile.exists()) throw new Exception("Não foi possível salvar a imagem (FILE).\n\nTentar novamente?");

                int countTry = 0;
                // Up to 10 decode attempts at a requested 100 by 100. A null result or an
                // exception is retried. The one-second sleep also follows a successful decode, so
                // processing takes at least about 1 s and at most about 10 s.
                while(imgBMP == null && countTry < 10) {
                    if(isCancelled()) break;
                    try {
                        imgBMP = Functions.decodeSampledBitmapFromFile(imageFile, 100, 100);
                        Thread.sleep(1000);
                    } catch (Exception e) { //nada
                    }
                    countTry++;
                }

                if(imgBMP == null) throw new Exception("Não foi possível salvar a imagem (BMP).\n\nTentar novamente?");

                // Only the Base64 string is kept. The file is deleted here and again in finally,
                // so it is gone on both success and failure.
                result = Functions.bitmapToBase64(imgBMP);

                try {
                    imageFile.delete();
                } catch (Exception e) { //nada
                }

            } catch (Exception e) {
                exception = e;
            } finally {
                if(imageFile != null && imageFile.exists()) {
                    imageFile.delete();
                }
            }
            // Returns "" when any step failed, with the cause left in exception.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Rethrows the stored failure so that it shares the single retry-dialog path
                // below.
                if(exception != null) throw exception;
                ImageUtil.deleteLastCapturedImage(getBaseContext());
                doNextScreen(result);
            } catch (Exception e) {
                // "Sim" in this dialog starts a fresh capture with a new temp file.
                dialogError("Aviso", "Não foi possível processar a imagem (EXPA).\n\nTentar novamente?");
            } finally {
                // Runs on both outcomes, so the progress dialog never outlives the task.
                if(progress != null) {
                    progress.dismiss();
                    progress = null;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if(resultCode == Activity.RESULT_OK) {
                // Uses the path recorded by createImageFile, or the one restored after recreation.
                new ProcessImageAsyncTask().execute(imageFilePath);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled capture keeps the user on this screen, where the button can start
                // the camera again. Other result codes are ignored.
                Toast.makeText(this, "Captura cancelada", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private boolean permissionRead() {
        boolean result = (ContextCompat.checkSelfPermission(Camera7Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!result) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_READ_STORAGE);
        }
        return result;
    }

    /**
     * Hands the photo over through the shared AppController.ponto, where "" means no photo, then
     * replaces this screen with RegistrarPontoActivity. In marking mode 2 the barcode extra is
     * forwarded.
     */
    private void doNextScreen(String photoBase64)
    {
        try
        {
            // Set before finish and startActivity, so the next screen finds the photo in place.
            AppController.ponto.photo = photoBase64;
            finish();
            if(AppController.modeMarking == 2) {
                MyIntent intent = new MyIntent(getApplicationContext(), RegistrarPontoActivity.class);
                intent.addBundle("barcode", barcode);
                intent.finalize();
                startActivity(intent.getIntent());
            } else {
                startActivity(new MyIntent(getApplicationContext(), RegistrarPontoActivity.class).getIntent());
            }
        }
        catch (Exception e)
        {
            ShowError se = new ShowError(this);
            se.show("Mob501", e, false);
        }
    }

    /**
     * Shows a modal dialog whose only exits are "Sim", which retries dispatchTakePictureIntent,
     * and "Não", which registers without a photo.
     */
    private void dialogError(String title, String message){
        AlertDialog alerta = new AlertDialog.Builder(this).create();
        alerta.setTitle(title);
        alerta.setMessage(message);
        alerta.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                dispatchTakePictureIntent();
            }
        });
        alerta.setButton(AlertDialog.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                doNextScreen("");
            }
        });
        alerta.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event)
            {
                // Consumes the back key on both press and release, so back cannot close the dialog
                // without an answer.
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }
                return false;
            }
        });

        alerta.setCanceledOnTouchOutside(false);
        alerta.setCancelable(false);
        alerta.show();
    }

    /**
     * Chooses the previous screen from AppController flags and, in rest mode, from the employee's
     * last stored mark. One DbAdapter is opened for the lookups and closed in finally.
     */
    private void doBackScreen()
    {
        DbAdapter dbAdapter = null;
        try
        {
            dbAdapter = new DbAdapter(this.getApplicationContext());
            dbAdapter.open();

            // The barcode flag takes precedence over every other flag and always returns to the
            // CPF screen in barcode mode.
            if(barcode != null && barcode.equals("true")) {
                this.finish();
                MyIntent intent = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class);
                intent.addBundle("barcode", "true");
                intent.finalize();
                startActivity(intent.getIntent());
            } else if (AppController.useDescanco || AppController.ponto.useDescanco) {
                ClockVO clockVO = SharedClock.getTime(getApplicationContext());
                LastMarkEmployeeVO lastMarkEmployeeVO = dbAdapter.getUltPontoByEmployee(AppController.ponto.id_employee);
                int _DayAtual = clockVO.day;
                int _MonthAtual = clockVO.month;
                // Only day and month are compared, not year. A last mark with the same day and
                // month in an earlier year also counts as today, provided ponto1 is not empty.
                if(!StringUtils.isEmpty(lastMarkEmployeeVO.ponto1) && lastMarkEmployeeVO.day == _DayAtual && lastMarkEmployeeVO.month == _MonthAtual)
                {
                    // Same-day branch: the service-number screen unless parada is 1, otherwise the
                    // operation-type screen.
                    if(AppController.useNumeroAtendimento && AppController.ponto.parada != 1) {
                        finish();
                        startActivity(new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent());
                    } else {
                        finish();
                        startActivity(new MyIntent(getApplicationContext(), TipoOperacaoActivity.class).getIntent());
                    }
                } else {
                    if(AppController.useNumeroAtendimento && AppController.ponto.parada != 1) {
                        finish();
                        startActivity(new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent());
                    } else if (dbAdapter.locaisPorFuncionario()) {
                        finish();
                        startActivity(new MyIntent(getApplicationContext(), TipoOperacaoActivity.class).getIntent());
                    } else if (AppController.modeMarking == 0) {
                        finish();
                        startActivity(new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
                    } else if (AppController.modeMarking == 1) {
                        finish();
                        startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
                    } else if (AppController.modeMarking == 2) {
                        finish();
                        startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
                    }
                }
            }
            else
            {
                // Priority outside rest mode: service number, then substitutes, then locations per
                // employee, then the list, CPF or barcode screen chosen by modeMarking.
                if(AppController.useNumeroAtendimento && AppController.ponto.parada != 1)
                {
                    this.finish();
                    startActivity(new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent());
                }
                else if(AppController.useSubstituto)
                {
                    this.finish();
                    startActivity(new MyIntent(getApplicationContext(), ListaSubstitutoActivity.class).getIntent());
                }
                else if(dbAdapter.locaisPorFuncionario())
                {
                    this.finish();
                    startActivity(new MyIntent(getApplicationContext(), LocaisActivity.class).getIntent());
                }
                else if (AppController.modeMarking == 0)
                {
                    this.finish();
                    startActivity(new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
                }
                else if (AppController.modeMarking == 1)
                {
                    this.finish();
                    startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
                }
                else if (AppController.modeMarking == 2)
                {
                    this.finish();
                    startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
                }
            }
        }
        catch (Exception e)
        {
            ShowError se = new ShowError(this);
            // Routing failures, including database errors, are reported under code "Mob633".
            se.show("Mob633", e, false);
        }
        finally
        {
            if(dbAdapter != null)
            {
                dbAdapter.close();
            }
            // Runs even after an error, so an abandoned mark never carries a stale service number
            // or photo.
            AppController.ponto.numeroAtendimento = "";
            AppController.ponto.photo = null;
        }
    }
}

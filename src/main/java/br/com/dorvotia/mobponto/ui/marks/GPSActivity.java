/*
 * Runs the location step that comes before a time mark is recorded. It gets location permission,
 * starts a GPSTracker when GPS is on, and advances a progress bar from a background thread until
 * GPSController.STOP_PROGRESS becomes true. When that loop ends, doNext runs on the UI thread and
 * reads the results that GPSController keeps in static fields. It then either shows a blocking
 * warning dialog, or copies latitude, longitude, time and type into AppController.ponto and opens
 * the next marking screen. If GPS is off, a dialog sends the user to location settings or, when
 * GPS is not mandatory, lets them continue with placeholder values.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.GPSController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.gps.GPSTracker;
import br.com.dorvotia.mobponto.util.DateFormat;
import br.com.dorvotia.mobponto.util.GPSUtils;
import br.com.dorvotia.mobponto.util.MyIntent;

/*
    Acentos:
    - No windows: Alt + numero do Acento
    - No mac: (en)[letra acento(simbolo de acento) mais letra que desejas o acento(ex: a)].
 */

public class GPSActivity extends Activity implements Runnable{

    /**
     * Bar that the UI thread advances by one step each time the background loop in run posts an
     * update.
     */
    private ProgressBar progress;
    /**
     * Created in onCreate on the UI thread, so the Runnables that run() posts to it execute on
     * that thread and may touch the ProgressBar.
     */
    private Handler handlerProgress;
    /**
     * Background thread running this activity's run(); it is volatile because it is written on the
     * UI thread and started from there.
     */
    private volatile Thread tProgress;
    /**
     * Tracker started by startGPS and stopped in doNext, or stopped by the error path in startGPS;
     * it stays null until GPS is found enabled.
     */
    private GPSTracker gps = null; //GPS

    //PERMISSAO VERSAO 23
    static final int REQUEST_FINE_LOCATION = 1;
    /**
     * Request code for the coarse-location prompt; onRequestPermissionsResult handles it the same
     * way as REQUEST_FINE_LOCATION.
     */
    static final int REQUEST_COURSE_LOCATION = 2;
    //END PERMISSAO VERSAO 23

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps);

        //Impedindo que a tela rotacione ao utilizar o app
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // With the fullscreen option on, the window is laid out over the whole screen with the
        // status bar hidden.
        if(AppController.fullscreen){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(winParams);
        }
        //Mantem a tela ligada
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Publishes this instance through a shared static field in AppController.
        AppController.otherActivity = this;

        try {

            // The label is changed only for a positive timeout; otherwise the layout's own text
            // stays.
            if (AppController.timeoutGPS > 0){

                TextView textCenter = (TextView) findViewById(R.id.textView2);
                // Cada passo do progresso dura 500 ms
                float time = (AppController.timeoutGPS * 500) / 60000;
                // The time variable is the timeout in minutes, counting each step as 500 ms. For
                // example, 240 steps give 240*500/60000 = 2, which reads "2 minutos". 60 steps
                // give 30000/60000, which is below 1, so the text falls back to 60/2 = 30 seconds.
                if (time < 1)
                    textCenter.setText("Obtendo seu local, aguarde até "+ (AppController.timeoutGPS / 2)  + " segundos");
                else if (time == 1)
                    textCenter.setText("Obtendo seu local, aguarde até "+ (int) time  + " minuto");
                else
                    textCenter.setText("Obtendo seu local, aguarde até "+ (int) time  + " minutos");
            }

            // Both must be set before startGPS, because startGPS can start the thread that uses
            // them.
            progress = (ProgressBar) findViewById(R.id.progressBarGPS);
            handlerProgress = new Handler();

            // From Android 6 on, location permissions are granted at runtime. Fine location is
            // requested first, and coarse only when fine is already granted. The answer comes back
            // later in onRequestPermissionsResult, which calls startGPS when the permission is
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.
                        ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Aguarda resposta do usuário
                    ActivityCompat.requestPermissions(GPSActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_FINE_LOCATION);

                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.
                        ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Aguarda resposta do usuário
                    ActivityCompat.requestPermissions(GPSActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_COURSE_LOCATION);

                } else {
                    startGPS();
                }
            }else{
                startGPS();
            }

        } catch (Exception e) {
            // Any failure during setup, including one from startGPS, is reported through ShowError
            // with code Mob036.
            new ShowError(this).show("Mob036", e, false);
        }
    }

    /**
     * Metodo para ativar o GPS
     */
    private void startGPS() throws Exception {

        // Kept outside the try so that the finally block can close it whether or not the
        // configuration load succeeds.
        DbAdapter mDBHelper = null;
        try {
            mDBHelper = new DbAdapter(getApplicationContext());
            mDBHelper.open();
            // The configuration is reloaded before the GPS checks below read AppController flags
            // such as obrigatorio_ativar_gps.
            mDBHelper.loadConfigs();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//VERSAO ANDROID 6 OU SUPERIOR
                // Only an enabled GPS starts tracking and the progress thread; otherwise a dialog
                // is shown and run/doNext are never reached from here.
                if (GPSUtils.isGpsEnabled(this)){
                    gps = new GPSTracker(this);

                    // The tracker must be started before the thread, because the loop in run ends
                    // only when GPSController.STOP_PROGRESS becomes true.
                    gps.start();//Inicia a localizacao pelo GPS

                    tProgress = new Thread(this);
                    tProgress.start();

                } else {
                    // When GPS is mandatory, the dialog offers only the settings button and no way
                    // to continue without GPS.
                    if (AppController.obrigatorio_ativar_gps){
                        showSettingsAlertObrigatorio();
                    } else{
                        showSettingsAlert();
                    }

                }

            }else{//ANTES ANDROID 6
                if (GPSUtils.isGpsEnabled(this)){
                    gps = new GPSTracker(this);

                    gps.start();//Inicia a localizacao pelo GPS

                    tProgress = new Thread(this);
                    tProgress.start();

                } else {
                    if (AppController.obrigatorio_ativar_gps){
                        showSettingsAlertObrigatorio();
                    } else{
                        showSettingsAlert();
                    }

                }

            }

        } catch (Exception e) {
            // A tracker that was already started is stopped, so it does not keep running after the
            // error dialog.
            if (gps != null)
                gps.stopGPS();
            new ShowError(this).show("Mob036", e, false);
        } finally {
            if (mDBHelper != null){
                // The database is closed on every path, including the return after a dialog is
                // shown.
                mDBHelper.close();
            }
        }

    }

    //Metodos para tratar o obter a resposta do usuario sobre as permissoes
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults){
        // Both request codes share one handler, and only the first result is checked, since each
        // request asks for a single permission.
        switch (requestCode) {
            case REQUEST_FINE_LOCATION:
            case REQUEST_COURSE_LOCATION:{
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try{
                        startGPS();
                    }catch(Exception e) {
                        new ShowError(this).show("Mob039", e, false);
                    }

                } else {
                    // A denial is written as "NE" into GPSController. doNext then shows the
                    // permission-denied dialog, unless a mock location was already flagged, which
                    // is checked first.
                    Toast.makeText(this, "Registrado: Permissão ao GPS negada pelo funcionário", Toast.LENGTH_SHORT).show();

                    GPSController.TYPE_LOCATION = "NE";
                    GPSController.LATITUDE = "NE";
                    GPSController.LONGITUDE = "NE";

                    doNext();
                }
                return;
        }

        }
    }//Metodos para tratar o obter a resposta do usuario sobre as permissoes


    /**
     * Background loop that ticks the progress bar every 500 ms. It does not stop on its own: it
     * ends when GPSController.STOP_PROGRESS becomes true, when it is interrupted, or when an error
     * occurs. In every case the finally block hands control to doNext on the UI thread.
     */
    @Override
    public void run() {

        try {
            while (!GPSController.STOP_PROGRESS) {
                Thread.sleep(500L);
                // The View is changed through the Handler, because ProgressBar must be updated on
                // the UI thread, not from this worker thread.
                handlerProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setProgress(progress.getProgress() + 1);
                    }
                });

            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
            // On an unexpected error the stop flag is raised, so the shared state reads as
            // finished before doNext runs.
            GPSController.STOP_PROGRESS = true;
            e.printStackTrace();
        }finally{
            // This runs after every exit from the loop, including interruption, so doNext is
            // called exactly once per thread run.
            runOnUiThread(doProcess);
        }
    }

    /**
     * Wraps doNext for runOnUiThread; errors are only printed, because doNext already reports its
     * own failures through ShowError.
     */
    private Runnable doProcess = new Runnable(){
        public void run(){
            try{
                doNext();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    };

    /**
     * Decides the outcome after location gathering. A flagged mock location, when not allowed, is
     * checked first. Next come the "NE" (permission denied) and "D" (GPS turned off) states, each
     * of which shows a dialog that closes the activity. Any other state is taken as a valid fix,
     * copied into AppController.ponto, and followed by the next screen.
     */
    private void doNext(){

        try {
            if (GPSController.MOCK_LOCATION && !AppController.permiteLocalFicticio){
                // Ativou marcação de localização ficticia
                dialogMockOn("Aviso","Selecione 'nenhum' aplicativo em 'Locais Fictícios', não é permitido para realização do ponto.");

            } else {

                // Case-insensitive, so "ne" or "d" are handled the same as upper case.
                if (GPSController.TYPE_LOCATION.equalsIgnoreCase("NE")) {
                    // Permissão negada do GPS Fine ou Coarse
                    dialogGPS("Aviso","A permissão para obter a localização foi negada, por isso não será possível realizar o seu ponto.");

                } else if (GPSController.TYPE_LOCATION.equalsIgnoreCase("D")) {
                    // Funcionario desativou o GPS
                    dialogGPS("Aviso","Você desativou o GPS durante a operação, por isso não será possével realizar o seu ponto.");
                } else {

                    // Location values are stored as strings in the shared mark object that the
                    // next screens use.
                    AppController.ponto.latitude = String.valueOf(GPSController.LATITUDE);
                    AppController.ponto.longitude = String.valueOf(GPSController.LONGITUDE);
                    AppController.ponto.timeGPS = String.valueOf(GPSController.TIME);
                    AppController.ponto.typeGPS = String.valueOf(GPSController.TYPE_LOCATION);

                    // This replaces the raw time string set above with the formatted value from
                    // DateFormat.convertTimeGPS.
                    AppController.ponto.timeGPS = DateFormat.convertTimeGPS(GPSController.TIME);

                    //Finaliza o GPS
                    if(gps != null){
                        // Tracking is stopped once its values are copied, so GPS does not keep
                        // running behind the next screen.
                        gps.stopGPS();
                        gps = null;
                    }

                    // finish only marks the activity to close, so the startActivity calls below
                    // still run and the next screen replaces this one.
                    finish();

                    if(AppController.isPJ){

                        // Unlike startGPS, this adapter is closed only at the end of the block,
                        // not in a finally.
                        DbAdapter mDBHelper = new DbAdapter(getApplicationContext());
                        mDBHelper.open();

                        //VERIFICANDO SE AO MENOS UM FUNCIONARIO DEVE BATER SOMENTE NO LOCAL ESPECIFICO
                        boolean aoMenosUmLocalFuncionario = mDBHelper.locaisPorFuncionario();

                        // The location picker appears only when no employee is tied to a specific
                        // location and at least one location exists. Otherwise the screen is
                        // chosen by modeMarking.
                        if(!aoMenosUmLocalFuncionario && mDBHelper.existsLocais()){

                            //Inicia a activity de escolher o local
                            startActivity(new MyIntent(getApplicationContext(), LocaisActivity.class).getIntent());

                        }else{

                            // Modes 0, 1 and 2 open the list, CPF and barcode screens. Any other
                            // value starts no screen, and the activity has already finished.
                            if (AppController.modeMarking == 0) {
                                //Inicia a activity de marcar ponto com funcionario selecionado atraves da lista de funcionario
                                startActivity(new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
                            }

                            else if (AppController.modeMarking == 1) {
                                //Inicia a activity de marcar ponto atraves de digitação do CPF do funcionario
                                startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
                            }

                            else if (AppController.modeMarking == 2) {

                                //Inicia a activity de marcar ponto atraves de leitura do cartao de identificacao do funcionario(Codigo de barras)
                                startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
                            }

                        }
                        // Closed only when every call above succeeds; if one throws, control goes
                        // to the catch with the adapter still open.
                        mDBHelper.close();

                    }else{

                        // Same modeMarking choice as in the branch above, without the location
                        // check.
                        if (AppController.modeMarking == 0) {
                            //Inicia a activity de marcar ponto com funcionario selecionado atraves da lista de funcionario
                            startActivity(new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
                        }

                        else if (AppController.modeMarking == 1) {
                            //Inicia a activity de marcar ponto atraves de digitação do CPF do funcionario
                            startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
                        }

                        else if (AppController.modeMarking == 2) {

                            //Inicia a activity de marcar ponto atraves de leitura do cartao de identificacao do funcionario(Codigo de barras)
                            startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures in the database or navigation steps are reported with code Mob026.
            new ShowError(this).show("Mob026", e, false);
        }
    }

    /**
     * Function to show settings alert dialog
     * */
    public void showSettingsAlert(){

        // Builder errors are only printed, so if the dialog cannot be built, the activity stays
        // open with no dialog and no progress thread.
        try{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Setting Dialog Title
            alertDialog.setTitle("Configurações GPS");

            // Setting Dialog Message
            alertDialog.setMessage("GPS não habilitado. Você quer ir para o menu de configurações ?");

            // On pressing Settings button
            alertDialog.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                // Closes this activity before opening the device location settings, so the flow
                // restarts only when this screen is opened again.
                public void onClick(DialogInterface dialog,int which) {

                    dialog.dismiss();

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    finish();
                    startActivity(intent);
                }
            });

            // on pressing cancel button
            alertDialog.setNegativeButton("NÂO", new DialogInterface.OnClickListener() {
                // Continues without GPS. The mark is stamped with "N" values and type "NM", and
                // the next screen is opened according to isPJ, existing locations and modeMarking.
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    Activity activity = null;

                    DbAdapter mDBHelper = null;

                    try {

                        // Non-PJ always goes to the employee list; here modeMarking is consulted
                        // only in the PJ branch.
                        if(!AppController.isPJ){
                            // An instance is created only so that its class can be passed to
                            // MyIntent below.
                            activity = new ListaEmpregadoActivity();
                        }else{
                            mDBHelper = new DbAdapter(getApplicationContext());
                            mDBHelper.open();

                            // Unlike doNext, this branch checks only whether locations exist and
                            // does not call locaisPorFuncionario.
                            if (mDBHelper.existsLocais())
                                activity = new LocaisActivity();

                            else if (AppController.modeMarking == 0)
                                activity = new ListaEmpregadoActivity();

                            else if (AppController.modeMarking == 1)
                                activity = new EmpregadoCPFActivity();

                            else if (AppController.modeMarking == 2)
                                activity = new EmpregadoBarCodeActivity();
                        }

                        // Placeholder values that mark the point as made without GPS.
                        AppController.ponto.latitude = "N";
                        AppController.ponto.longitude = "N";
                        AppController.ponto.timeGPS = "N";
                        AppController.ponto.typeGPS = "NM";

                        // The new screen is started before finish here, the reverse of the order
                        // used in doNext.
                        startActivity(new MyIntent(GPSActivity.this, activity.getClass()).getIntent());
                        finish();

                    } catch (Exception e) {
                        new ShowError(GPSActivity.this).show("Mob026", e, false);
                    }finally{
                        // The adapter is opened only in the PJ branch, hence the null check.
                        if (mDBHelper != null){
                            mDBHelper.close();
                        }
                    }
                }
            });

            // on back key
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
                {
                    // Consuming the back key stops the dialog from being dismissed without a
                    // choice; other keys pass through.
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        return true;   // Capturamos a seta de voltar
                    } else
                    {
                        return false;
                    }
                }
            });

            // Showing Alert Message
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same settings prompt as showSettingsAlert but without a negative button, so the only way out
     * is to open location settings.
     */
    public void showSettingsAlertObrigatorio(){
        try{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Setting Dialog Title
            alertDialog.setTitle("Configurações GPS");

            // Setting Dialog Message
            alertDialog.setMessage("GPS não habilitado. Você deve ativar o GPS para realizar o ponto.");

            // On pressing Settings button
            alertDialog.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                // Closes this activity and opens location settings; the user must come back
                // through the earlier flow after turning GPS on.
                public void onClick(DialogInterface dialog,int which) {

                    dialog.dismiss();

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    finish();
                    startActivity(intent);
                }
            });

            // on back key
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
                {
                    // Back is consumed, so this dialog cannot be dismissed without pressing the
                    // button.
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        return true;   // Capturamos a seta de voltar
                    } else
                    {
                        return false;
                    }
                }
            });

            // Showing Alert Message
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Desabilitando o botão voltar do aparelho
    @Override
    public void onBackPressed() {}

    // Retirar menu do aplicativo
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    /**
     * Shown when a mock location is detected and not permitted. Its only button sends the user to
     * change that setting and closes this activity, so no mark is recorded.
     */
    private void dialogMockOn(String title, String info){
        // Ativou marcação de localização ficticia
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(info);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Developer settings are tried first. If no activity can handle that intent on
                // this device, location settings are opened instead.
                Intent developer = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);

                // Verify it resolves
                if (developer.resolveActivity(getPackageManager()) == null){
                    developer = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                }

                startActivity(developer);

                // finish comes after startActivity, so the settings screen opens on top as this
                // activity closes.
                finish();
            }
        });

        // on back key
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;   // Capturamos a seta de voltar
                } else {
                    return false;
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Terminal warning dialog used for the "NE" and "D" states; pressing OK closes the activity
     * without recording a mark.
     */
    private void dialogGPS(String title, String info){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(info);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                finish();
            }
        });

        // on back key
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back is consumed here too, so OK is the only way to leave this dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;   // Capturamos a seta de voltar
                } else {
                    return false;
                }
            }
        });

        alertDialog.show();
    }

}

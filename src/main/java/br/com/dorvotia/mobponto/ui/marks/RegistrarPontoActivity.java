/*
 * Confirmation screen where the employee already chosen in AppController.ponto records a time
 * mark. onCreate reads the shared clock and the barcode extra, then createActions fills the labels
 * and wires the button, or sends the user off to resync the time when the clock reading is
 * unusable. A click checks the mark against the last sync date, then PersistAsyncTask enforces the
 * daily mark count and the minimum gap, saves through DbAdapter and routes through the result
 * dialog. A five-second timer started in onStart refreshes the displayed time and closes the app
 * after about five idle minutes. The back key goes through doBackScreen, which picks the previous
 * step from AppController flags.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.LastDateSyncSP;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.util.DateUtil;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.AvisoWS;
import br.com.dorvotia.mobponto.vo.ClockVO;
import br.com.dorvotia.mobponto.vo.LastMarkEmployeeVO;
import br.com.dorvotia.mobponto.ws.method.SyncDataHoraFimActivity;
import br.com.dorvotia.mobponto.ws.method.SyncMarksActivity;

import java.util.Timer;
import java.util.TimerTask;

public class RegistrarPontoActivity extends Activity {

    private Button btnRegistraPonto;
    private TextView txtNome, txtDataHora, txtLocal, lblLocal, txtChamado;
    private TextView lblChamado;

    /**
     * Latest clock snapshot from SharedClock, replaced on every timer tick; the save task and
     * doBackScreen read its time, day, month and minutes-of-day from here.
     */
    private ClockVO timeVO;

    /**
     * A null value means no tick schedule is running. onStart creates a timer only when this is
     * null, and the lifecycle and dialog handlers cancel it and set it back to null so a later
     * onStart can schedule a fresh one.
     */
    private Timer timerClock = null;

    /**
     * Holds the "barcode" intent extra; only the exact value "true" switches the back and result
     * routing to the barcode screens, so both null and "" mean the normal flow.
     */
    private String barcode = "";

    /**
     * Shared between PersistAsyncTask and the lifecycle callbacks; whichever of onPause, onStop or
     * onPostExecute runs first dismisses it and sets it to null, and the others then skip it.
     */
    private ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrar_ponto);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The fullscreen flags depend on the AppController setting, while keep-screen-on is added
        // in every case so the running clock stays visible while the employee decides.
        if (AppController.fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Read before createActions, because createActions uses this snapshot to decide whether
        // the screen can be shown at all.
        timeVO = SharedClock.getTime(this);

        AppController.otherActivity = this;

        createActions();

        Bundle extra = null;
        // When the intent has no extras, getExtras gives null and getString throws; the empty
        // catch then leaves barcode at "". When extras exist but lack the key, barcode becomes
        // null. The later checks accept both cases.
        try {
            extra = this.getIntent().getExtras();
            barcode = extra.getString("barcode");
        } catch (Exception e) {
        } finally {
            if (extra != null) {
                extra.clear();
                extra = null;
            }
        }
    }

    /**
     * Necessário método onPause para fechar ProgressDialog.
     */
    public void onPause() {
        // Clearing the field also makes the dismiss in onPostExecute skip a dialog that is already
        // gone.
        super.onPause();
        if (pdialog != null) {
            pdialog.dismiss();
            pdialog = null;
        }
    }

    @Override
    protected void onStart() {
        // onStop always sets the timer back to null, so each return to the foreground schedules a
        // new timer here.
        if (timerClock == null) {
            txtDataHora = (TextView) findViewById(R.id.txtDataHora);

            timerClock = new Timer();
            // Delay 0 and period 5000 ms, so the first tick runs at once. The TimerTask runs on
            // the timer's own thread, so the body is posted with runOnUiThread because it changes
            // views.
            timerClock.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                timeVO = SharedClock.getTime(getApplicationContext());
                                txtDataHora.setText(timeVO.time);

                                ///INÍCIO-ROTINA QUE FECHA O APP APÓS 5 MINUTOS SEM O FUNCIONÁRIO REALIZAR O PONTO
                                if (startTime <= 0) {
                                    startTime = timeVO.inMinutes;
                                }

                                // The limit is 24*60-10 = 1430 (23:50). When the first tick came
                                // at minute 1431 or later, every tick returns here, so this
                                // instance never auto-closes.
                                if(startTime > (24 * 60) - 10){
                                    //SE A CONTA ESTIVER PRÓXIMA DO 23:59 DESCONSIDERAR O QUE ESTÁ ABAIXO
                                    //FAZER ISSO PORQUE O RELÓGIO PODERÁ ZERAR (23:59 PARA 00:00) E POR EXEMPLO UM VALOR
                                    //INICIAL SER DE 23:57 (1437 MINUTOS) E O FINAL 00:02 (2 MINUTOS) EXEMPLO: 1437+5 = 1442 E AGORA SERÁ 2
                                    //ISSO FARIA COM QUE ENTRASSE NO IF ABAIXO E FECHASSE O APP
                                    return;
                                }

                                // Example: startTime 600 (10:00) makes every tick return until
                                // inMinutes reaches 605. Because only whole minutes are compared,
                                // a screen opened at 10:00:59 closes soon after 10:05:00, after
                                // about four minutes of real time.
                                if (startTime + 5 > timeVO.inMinutes) {
                                    //SE AINDA NÃO DEU 5 MINUTOS DESDE QUE A TELA FOI ABERTA SAIA DESSE THREAD
                                    return;
                                }
                            } catch (Exception e) {
                                // Any failure while reading or showing the clock skips this tick
                                // without closing the app.
                                e.printStackTrace();
                                return;
                            }
                            ///FIM-ROTINA QUE FECHA O APP APÓS 5 MINUTOS SEM O FUNCIONÁRIO REALIZAR O PONTO

                            try {
                                // Order of the close: notify the user, stop MyService, cancel the
                                // timer so no further tick repeats the close, finish this screen,
                                // then close the app through AppController.
                                Toast.makeText(RegistrarPontoActivity.this, "MobPonto encerrado, funcionário demorou mais de " + 5 + " minutos para realizar o ponto", Toast.LENGTH_LONG).show();

                                stopService(new Intent(RegistrarPontoActivity.this, MyService.class));
                                timerClock.cancel();
                                finish();
                                AppController.closeApp();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }, 0, 5 * 1000); //irá executar 1 vez a cada 5 segundos
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops the ticks while the screen is not visible, so a hidden screen cannot trigger the
        // idle close.
        if (timerClock != null) {
            timerClock.cancel();
            timerClock = null;
        }

        if (pdialog != null) {
            pdialog.dismiss();
            pdialog = null;
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The timer is cancelled first because doBackScreen finishes this screen and starts
        // another; super.onBackPressed then finishes it as well.
        if (timerClock != null) {
            timerClock.cancel();
            timerClock = null;
        }

        doBackScreen();

        super.onBackPressed();
    }

    /**
     * Chooses the previous step. The barcode flow is checked first, then the rest mode, where a
     * first mark today decides the target, and then, in order, the attendance number, the
     * substitute, locations per employee and the employee selection given by modeMarking. A
     * modeMarking other than 0, 1 or 2 starts no screen here.
     */
    private void doBackScreen() {
        DbAdapter db = null;
        try {
            db = new DbAdapter(getApplicationContext());
            db.open();

            if (barcode != null && barcode.equals("true")) {
                finish();
                // Passes the barcode flag on to EmpregadoCPFActivity as a "true" extra.
                MyIntent intent = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class);
                intent.addBundle("barcode", "true");
                intent.finalize();
                startActivity(intent.getIntent());
            } else if (AppController.useDescanco || AppController.ponto.useDescanco) {
                // The last stored mark counts as today when ponto1 is not empty and its day and
                // month match the clock. The year is not compared.
                LastMarkEmployeeVO emp = db.getUltPontoByEmployee(AppController.ponto.id_employee);
                int dia = timeVO.day;
                int mes = timeVO.month;

                if (!StringUtils.isEmpty(emp.ponto1) && emp.day == dia && emp.month == mes) {//se funcionário já fez o primeiro ponto do dia
                    // Both branches go to AtendimentoActivity when attendance numbers are in use
                    // and this is not a stop (parada 1). They differ only in the fallback:
                    // TipoOperacaoActivity after a first mark today, employee selection otherwise.
                    if (AppController.useNumeroAtendimento && AppController.ponto.parada != 1) {//se informa o num. Atendimento e não é parada
                        finish();
                        Intent i = new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent();
                        startActivity(i);
                    } else {
                        finish();
                        Intent i = new MyIntent(getApplicationContext(), TipoOperacaoActivity.class).getIntent();
                        startActivity(i);
                    }
                } else {
                    if (AppController.useNumeroAtendimento && AppController.ponto.parada != 1) {//se informa o num. Atendimento e não é parada
                        finish();
                        Intent i = new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent();
                        startActivity(i);
                    } else {//senão se usa o modo de marcação parametrizado
                        if (AppController.modeMarking == 0) {
                            finish();
                            Intent i = new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent();
                            startActivity(i);
                        } else if (AppController.modeMarking == 1) {
                            finish();
                            Intent i = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent();
                            startActivity(i);
                        } else if (AppController.modeMarking == 2) {
                            finish();
                            Intent i = new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent();
                            startActivity(i);
                        }
                    }
                }
            } else {
                if (AppController.useNumeroAtendimento && AppController.ponto.parada != 1) {//se informa o num. Atendimento e não é parada
                    finish();
                    Intent i = new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent();
                    startActivity(i);
                } else if (AppController.useSubstituto) {
                    finish();
                    Intent i = new MyIntent(getApplicationContext(), ListaSubstitutoActivity.class).getIntent();
                    startActivity(i);
                } else {
                    // When locations are assigned per employee, the user goes back to choosing a
                    // location before choosing an employee.
                    if (db.locaisPorFuncionario()) {
                        finish();
                        Intent intFun = new MyIntent(getApplicationContext(), LocaisActivity.class).getIntent();
                        startActivity(intFun);
                    } else {
                        if (AppController.modeMarking == 0) {
                            finish();
                            Intent i = new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent();
                            startActivity(i);
                        } else if (AppController.modeMarking == 1) {
                            finish();
                            Intent i = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent();
                            startActivity(i);
                        } else if (AppController.modeMarking == 2) {
                            finish();
                            Intent i = new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent();
                            startActivity(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is shown with code Mob033 and not rethrown, so onBackPressed still reaches
            // super.onBackPressed.
            new ShowError(RegistrarPontoActivity.this).show("Mob033", e, false);
        } finally {
            if (db != null) {
                db.close();
                db = null;
            }
            // Runs on every path, failures included.
            AppController.ponto.numeroAtendimento = "";//deve resetar o numero de atendimento para evitar conflitos
        }
    }

    public void createActions() {
        // The literal string "null" is treated as missing, the same as a null or empty time, and
        // sends the user to the resync path below.
        if ((timeVO != null && !StringUtils.isEmpty(timeVO.time)) && !"null".equals(timeVO.time)) {
            btnRegistraPonto = (Button) findViewById(R.id.btnRegistraPonto);
            txtNome = (TextView) findViewById(R.id.txtNome);
            txtDataHora = (TextView) findViewById(R.id.txtDataHora);
            txtLocal = (TextView) findViewById(R.id.txtLocal);
            lblLocal = (TextView) findViewById(R.id.txtLblLocal);
            txtChamado = (TextView) findViewById(R.id.txtChamado);
            lblChamado = (TextView) findViewById(R.id.txtLblChamado);

            // An id_workplace of zero or less means no location. INVISIBLE hides the row but keeps
            // its space in the layout.
            if (AppController.ponto.id_workplace <= 0) {
                lblLocal.setVisibility(TextView.INVISIBLE);
                txtLocal.setVisibility(TextView.INVISIBLE);
            } else {
                txtLocal.setText(AppController.ponto.name_workplace);
            }

            if (StringUtils.isEmpty(AppController.ponto.numeroAtendimento)) {
                lblChamado.setVisibility(TextView.INVISIBLE);
                txtChamado.setVisibility(TextView.INVISIBLE);
            } else {
                txtChamado.setText(AppController.ponto.numeroAtendimento);
            }

            txtNome.setText(AppController.ponto.name_employee);
            txtDataHora.setText(timeVO.time);

            // Runs after the attendance number handling, so when a stage description exists this
            // row is shown again and relabelled "Etapa:", replacing any attendance number.
            if (!StringUtils.isEmpty(AppController.ponto.etapaDsc)) { //se existe etapa mostra ela em vez do num. Atendimento
                txtChamado.setVisibility(TextView.VISIBLE);
                lblChamado.setVisibility(TextView.VISIBLE);
                txtChamado.setText(AppController.ponto.etapaDsc);
                lblChamado.setText("Etapa:");
            }

            btnRegistraPonto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean dataOk = true;

                    try {
                        // dhCel adds ":00" as seconds to the displayed time before it is compared
                        // with the last sync date. When dataValida rejects it, dialogFraude opens
                        // and the save task is not started.
                        if (!TimerController.dhManual.equalsIgnoreCase("A")) {//valida ponto retroativo quando dhManual não é "A"
                            String dhCel = timeVO.time + ":00";
                            String dhLastSync = LastDateSyncSP.getLastDateSync(getApplicationContext());
                            dataOk = LastDateSyncSP.dataValida(getApplicationContext(), dhCel, dhLastSync);
                            if (!dataOk) {
                                dialogFraude("Aviso", "Não é permitido fazer ponto retroativo!" + "\n\nPonto:\n" + dhCel + "\n\nÚltima Data:\n" + dhLastSync + "\n\nDispositivo:\n" + DateUtil.getSystemDH());
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the check lets the mark go ahead; this includes an
                        // exception from a null dhManual.
                        dataOk = true;
                    }

                    if (dataOk) {
                        // An AsyncTask instance runs only once, so each click creates a new one;
                        // doInBackground ignores the argument. onPreExecute disables the button so
                        // a second click cannot start a parallel save.
                        PersistAsyncTask task = new PersistAsyncTask();
                        task.execute(new String[]{""});
                    }
                }
            });
        } else {
            try {
                // Stopping the service here is best effort; a failure does not stop the redirect
                // below.
                stopService(new Intent(getBaseContext(), MyService.class));
            } catch (Exception e) {
            }

            try {
                Toast.makeText(this, "Houve uma inconsistência ao obter a hora, por favor refaça o ponto", Toast.LENGTH_SHORT).show();
                Intent i = new MyIntent(getApplicationContext(), SyncDataHoraFimActivity.class).getIntent();
                startActivity(i);
                finish();
            } catch (Exception e) {
                // When the resync screen cannot be started, the app is closed.
                AppController.closeApp();
            }
        }
    }

    /**
     * send and backPonto come from the task's AvisoWS. The dialog cannot be cancelled, so its OK
     * button is the only exit and its routing always runs.
     */
    private void dialog(String title, String message, final boolean send, final boolean backPonto) {
        AlertDialog alertDialog = new AlertDialog.Builder(RegistrarPontoActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        if (backPonto) {
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    timerClock.cancel();
                    timerClock = null;
                    finish();
                    if (barcode != null && barcode.equals("true")) {
                        MyIntent intent = new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class);
                        startActivity(intent.getIntent());
                    } else if (AppController.ponto != null && !StringUtils.isEmpty(AppController.ponto.latitude) && (AppController.ponto.latitude.equals("N") || !AppController.ponto.latitude.equals("0.0"))) {
                        backToInicio();
                    } else if (AppController.ponto != null && !StringUtils.isEmpty(AppController.ponto.latitude)) {
                        MyIntent intent = new MyIntent(getApplicationContext(), MenuActivity.class);
                        startActivity(intent.getIntent());
                    } else {
                        backToInicio();
                    }
                }
            });
        } else {
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Checked for null because onStop or the back key may already have cancelled
                    // the timer.
                    if (timerClock != null) {
                        timerClock.cancel();
                        timerClock = null;
                    }
                    finish();
                    if (barcode != null && barcode.equals("true")) {
                        MyIntent intent = new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class);
                        startActivity(intent.getIntent());
                    } else if (send) {
                        MyIntent intent = new MyIntent(getApplicationContext(), SyncMarksActivity.class);
                        startActivity(intent.getIntent());
                    }
                }
            });
        }

        //bloqueia a tecla voltar enquanto o diálogo está aberto
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key consumes it, so the dialog stays until OK is
                // pressed.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    

    /**
     * Blocks a retroactive mark. Its OK stops the clock timer, finishes this screen and opens
     * MenuActivity without saving anything.
     */
    private void dialogFraude(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(RegistrarPontoActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                timerClock.cancel();
                timerClock = null;
                finish();
                MyIntent intent = new MyIntent(getApplicationContext(), MenuActivity.class);
                startActivity(intent.getIntent());
            }
        });

        //bloqueia a tecla voltar enquanto o diálogo está aberto
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    /**
     * Minutes of the day at the first timer tick; 0 means not yet captured.
     */
    private int startTime = 0;

    /**
     * onPreExecute runs on the UI thread and shows progress, doInBackground validates and saves,
     * and onPostExecute reports the result. The exception field carries a failure from either of
     * the first two steps to onPostExecute.
     */
    private class PersistAsyncTask extends AsyncTask<String, Void, AvisoWS> {
        private Exception exception;

        protected void onPreExecute() {
            try {
                pdialog = new ProgressDialog(RegistrarPontoActivity.this);
                pdialog.setMessage("Salvando dados, aguarde...");
                // The user can dismiss the progress dialog with back; the task keeps running and
                // still reports through onPostExecute.
                pdialog.setCancelable(true);
                pdialog.show();
                btnRegistraPonto.setClickable(false);
                btnRegistraPonto.setEnabled(false);
            } catch (Exception e) {
                this.exception = e;
            }
        }

        protected AvisoWS doInBackground(String... functionVars) {
            AvisoWS aviso = new AvisoWS();
            DbAdapter db = null;
            try {
                // backPonto is true here, so the result dialog returns to the start of the flow.
                if (AppController.ponto == null || AppController.ponto.id_employee <= 0) {
                    aviso.status = false;
                    aviso.message = "Funcionário não informado, registre o ponto novamente." + "\n\n" +
                            "Se o problema persistir feche o MobPonto e abra-o novamente.";
                    aviso.send = false;
                    aviso.backPonto = true;
                    return aviso;
                }

                // Uses the timeVO snapshot last refreshed by the timer, so the saved time is the
                // time shown on screen.
                int minutes = timeVO.inMinutes;
                int dia = timeVO.day;
                int mes = timeVO.month;
                String dateCel = timeVO.time + ":00";

                String infoDH = TimerController.infoDH;
                String dhManual = TimerController.dhManual;

                db = new DbAdapter(getApplicationContext());
                db.open();

                LastMarkEmployeeVO emp = db.getUltPontoByEmployee(AppController.ponto.id_employee);
                // Example: with qtdeMarcacoes 4 and four marks stored for today's day and month,
                // the mark is refused and nothing is saved.
                if (emp.quantityMarkings == AppController.ponto.qtdeMarcacoes && emp.day == dia && emp.month == mes) {
                    aviso.status = false;
                    aviso.message = "Você já realizou as " + AppController.ponto.qtdeMarcacoes + " marcações diárias!";
                    aviso.send = false;
                    aviso.backPonto = false;
                } else if (emp.day == dia && emp.month == mes && minutes < emp.hourMinutes + AppController.tempoEntreMarcacoes) {//se já realizou ponto hoje e faltou menos de "x" minutos
                    aviso.status = false;
                    aviso.message = "Ponto realizado a menos de " + AppController.tempoEntreMarcacoes + " minuto(s), aguarde!";
                    aviso.send = false;
                    aviso.backPonto = false;
                } else {
                    // Clock data is copied into the shared AppController.ponto, which savePonto
                    // then stores as an online mark (offline 0).
                    AppController.ponto.dayMark = dia;
                    AppController.ponto.monthMark = mes;
                    AppController.ponto.hourMinutes = minutes;
                    AppController.ponto.dh_mark = dateCel;
                    AppController.ponto.infoDH = infoDH;
                    AppController.ponto.dh_manual = dhManual;
                    AppController.ponto.dh_mark_cel = DateUtil.getSystemDH();
                    AppController.ponto.offline = 0;
                    // The substitute and the note are joined with "@", for example "12@late". When
                    // both are empty the result is exactly "@", which is stored as an empty
                    // string.
                    AppController.ponto.notaSubs = AppController.ponto.employeeSubs + "@" + AppController.ponto.nota;
                    if (AppController.ponto.notaSubs.equals("@")) {//sem substituto nem nota
                        AppController.ponto.notaSubs = "";
                    }
                    db.savePonto(AppController.ponto);

                    aviso.status = true;
                    aviso.message = "Ponto registrado com sucesso!";
                    aviso.send = true;
                    aviso.backPonto = false;
                }
            } catch (Exception e) {
                // The AvisoWS still returns with its default fields, but onPostExecute rethrows
                // this exception first, so those fields are never shown.
                this.exception = e;
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            return aviso;
        }

        /**
         * Both kinds of failure end in ShowError with code Mob623 and a re-enabled button, and the
         * finally block dismisses the progress dialog on every path.
         */
        protected void onPostExecute(AvisoWS aviso) {
            try {
                if (this.exception != null) {
                    throw exception;
                }

                // Re-enabled before the dialog opens, since a refused mark leaves the user free to
                // try again later.
                btnRegistraPonto.setClickable(true);
                btnRegistraPonto.setEnabled(true);

                dialog("Aviso", aviso.message, aviso.send, aviso.backPonto);
            } catch (Exception e) {
                // The user can try the save again.
                btnRegistraPonto.setClickable(true);
                btnRegistraPonto.setEnabled(true);
                new ShowError(RegistrarPontoActivity.this).show("Mob623", e, false);
            } finally {
                if (pdialog != null) {
                    pdialog.dismiss();
                    pdialog = null;
                }
            }
        }
    }

    /**
     * Sends the user back to the first step. When locations exist it starts LocaisActivity without
     * calling finish itself; otherwise modeMarking picks the employee selection screen. The dialog
     * caller has already finished this screen before calling it.
     */
    public void backToInicio() {
        DbAdapter db = null;
        try {
            db = new DbAdapter(getApplicationContext());
            db.open();

            if (db.existsLocais()) {
                Intent intFun = new MyIntent(getApplicationContext(), LocaisActivity.class).getIntent();
                startActivity(intFun);
            } else {
                if (AppController.modeMarking == 0) {
                    finish();
                    Intent i = new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent();
                    startActivity(i);
                } else if (AppController.modeMarking == 1) {
                    finish();
                    Intent i = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent();
                    startActivity(i);
                } else if (AppController.modeMarking == 2) {
                    finish();
                    Intent i = new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent();
                    startActivity(i);
                }
            }
        } catch (Exception e) {
            // Errors are shown with code Mob0288 and not rethrown.
            new ShowError(this).show("Mob0288", e, false);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu has no entries.
        return true;
    }
}

/*
 * Implements the main menu of a time-clock app: it sets up the window, wires six buttons and then
 * starts or stops the background sync service. Each button handler opens a DbAdapter, checks the
 * stored data and static AppController settings to choose the next screen, and closes the adapter
 * in a finally block. AppController is shared static state: it is read for routing, written when
 * exiting, and holds a reference to this activity. Helper dialogs show messages; most
 * informational dialogs swallow the back key, so only their button closes them. Exiting through
 * the menu stops the clock service and resets AppController's static variables before finishing.
 */
package br.com.dorvotia.mobponto.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AlertConnection;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.services.MobPontoServices;
import br.com.dorvotia.mobponto.ui.conf.OpcoesActivity;
import br.com.dorvotia.mobponto.ui.marks.EmpregadoBarCodeActivity;
import br.com.dorvotia.mobponto.ui.marks.EmpregadoCPFActivity;
import br.com.dorvotia.mobponto.ui.marks.GPSActivity;
import br.com.dorvotia.mobponto.ui.marks.ListaEmpregadoActivity;
import br.com.dorvotia.mobponto.ui.marks.LocaisActivity;
import br.com.dorvotia.mobponto.ui.see.ConsultarFolhaActivity;
import br.com.dorvotia.mobponto.ui.see.VEmpregadoCPFActivity;
import br.com.dorvotia.mobponto.ui.see.VEmpregadoListaActivity;
import br.com.dorvotia.mobponto.util.Functions;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ClockVO;
import br.com.dorvotia.mobponto.vo.EmployeeVO;
import br.com.dorvotia.mobponto.ws.method.SyncConfigsActivity;
import br.com.dorvotia.mobponto.ws.method.SyncDataHoraFimActivity;
import br.com.dorvotia.mobponto.ws.method.SyncEmpregadosActivity;
import br.com.dorvotia.mobponto.ws.method.SyncLocaisActivity;
import br.com.dorvotia.mobponto.ws.method.SyncMarksActivity;

public class MenuActivity extends Activity {

    /**
     * Filled by createActions from the layout and used only to attach click listeners, so
     * createActions must run after setContentView.
     */
    private Button btnPonto;
    private Button btnVerPontos;
    private Button btnEmpregados;
    private Button btnEnviar;
    private Button btnOpcoes;
    private Button btnConsultarFolha;

    /**
     * Order matters here: the layout is set before createActions looks up views, and createActions
     * runs before the upgrade check so any sync screen started below opens on top of a fully wired
     * menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_principal);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // When fullscreen is enabled, the layout may extend under the system bars, and
        // FLAG_FULLSCREEN is OR-ed into the current attributes so flags already set are kept.
        if (AppController.fullscreen == true) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes( attrs );
        }
        // The screen stays on for as long as this menu window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Publishes this instance in a static field so other code can reach the main menu.
        AppController.mainMenuActivity = this;
        createActions();

        // The title text depends only on AppController.isPJ.
        TextView txtPontoMP = (TextView) findViewById(R.id.txtPontoMP);
        if(AppController.isPJ)
            txtPontoMP.setText("Ponto Empresas");
        else
            txtPontoMP.setText("Ponto Domésticas");

        // At most one sync screen is launched per upgrade: with justificar it is the employee
        // sync, otherwise the config sync. The flag is then cleared, so later onCreate calls do
        // not launch it again.
        if(AppController.IS_UPGRADE_DB && AppController.justificar) {
            startActivity(new MyIntent(getApplicationContext(), SyncEmpregadosActivity.class).getIntent());
            AppController.IS_UPGRADE_DB = false;
        }
        else if(AppController.IS_UPGRADE_DB) {
            startActivity(new MyIntent(getApplicationContext(), SyncConfigsActivity.class).getIntent());
            AppController.IS_UPGRADE_DB = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inferior, menu);
        return true;
    }

    /**
     * Only the menu_inferior item is handled here; it leads to the same exit confirmation as the
     * back key, and any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_inferior) {
            encerraApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does not close the menu directly; it asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        // Sair do aplicativo
        encerraApp();
    }

    /**
     * Builds the exit confirmation. SIM stops the clock service, shows a toast, resets
     * AppController's static variables and finishes. NÃO only dismisses the dialog and changes
     * nothing.
     */
    private void encerraApp () {
        final AlertDialog alertDialog = new AlertDialog.Builder(MenuActivity.this).create();
        alertDialog.setTitle("Fechar Aplicativo");
        alertDialog.setMessage("Sair do aplicativo ?");
        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "SIM",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stop Clock Thread
                        stopService(new Intent(MenuActivity.this, MyService.class));
                        Toast.makeText(MenuActivity.this, "MobPonto encerrado", Toast.LENGTH_SHORT).show();
                        // Static state is reset before finish so the next launch does not reuse
                        // values from this session.
                        AppController.resetAllStaticVars();
                        finish();
                    } });
        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "NÃO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    } });
        alertDialog.show();
    }

    /**
     * Runs once from onCreate. Its finally block calls startAutoSync even when a view lookup or
     * listener setup throws; the exception still propagates to onCreate afterwards.
     */
    public void createActions() {
        try {
            // With no codeMobile the menu is not built: the clock service is stopped,
            // AppController.closeApp is called and the process ends with exit status 1.
            if(StringUtils.isEmpty(AppController.codeMobile)) {
                // Stop Clock Thread
                stopService(new Intent(getBaseContext(), MyService.class));
                AppController.closeApp();
                System.exit(1);
                return;
            }

            // Botoes
            btnPonto = (Button) findViewById(R.id.btnPonto);
            btnVerPontos = (Button) findViewById(R.id.btnVerPontos);
            btnEmpregados = (Button) findViewById(R.id.btnEmpregados);
            btnEnviar = (Button) findViewById(R.id.btnEnviar);
            btnOpcoes = (Button) findViewById(R.id.btnOpcoes);
            btnConsultarFolha = (Button) findViewById(R.id.btnConsultaOnline);

            // Action Pontos
            btnPonto.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View arg0) {
                    // The clock check runs first and may show its own blocking dialog. The
                    // mock-location check runs next, and the marking flow starts only if both
                    // pass.
                    boolean startWhatch = verifyClockStart();
                    // When fictitious locations are not allowed and the mock setting is on, the
                    // warning is shown with mockLocation true, so its OK button also opens the
                    // developer settings.
                    if(!AppController.permiteLocalFicticio && isMockSettingsON()) {
                        dialog("Aviso", "Desabilite a opção 'Permitir locais fictícios', não é permitido para realização do ponto.", true);
                        return;
                    }
                    if(startWhatch) {
                        DbAdapter dbAdapter = null;
                        try {
                            dbAdapter = new DbAdapter(getApplicationContext());
                            dbAdapter.open();

                            // Without employees, the warning dialog replaces any routing.
                            if(dbAdapter.existsEmpregados()) {
                                // Reset vars
                                AppController.resetPublicVars();

                                // Routing priority is sync_dh_no_fim, then useGPS, then stored
                                // locations, then modeMarking. For example, with useGPS true and
                                // locations stored, GPSActivity opens and the location checks are
                                // never reached.
                                if(AppController.sync_dh_no_fim) {
                                    MyIntent myIntent = new MyIntent(getApplicationContext(), SyncDataHoraFimActivity.class);
                                    startActivity(myIntent.getIntent());
                                }
                                else if(AppController.useGPS) {
                                    MyIntent myIntent = new MyIntent(getApplicationContext(), GPSActivity.class);
                                    startActivity(myIntent.getIntent());
                                }
                                else if(dbAdapter.existsLocais()) {
                                    // With locations, LocaisActivity opens when locations are not
                                    // tied to employees or when modeMarking is 2. Otherwise mode 0
                                    // opens the list and mode 1 opens CPF entry, e.g. per-employee
                                    // locations with mode 1 open EmpregadoCPFActivity. Any other
                                    // mode starts nothing.
                                    if(!dbAdapter.locaisPorFuncionario() || AppController.modeMarking == 2) {
                                        MyIntent myIntent = new MyIntent(getApplicationContext(), LocaisActivity.class);
                                        startActivity(myIntent.getIntent());
                                    }
                                    else if(AppController.modeMarking == 0) {
                                        MyIntent myIntent = new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class);
                                        startActivity(myIntent.getIntent());
                                    }
                                    else if(AppController.modeMarking == 1) {
                                        MyIntent myIntent = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class);
                                        startActivity(myIntent.getIntent());
                                    }
                                }
                                else {
                                    // Without locations, modes 0, 1 and 2 open the list, CPF and
                                    // barcode screens respectively; any other value starts
                                    // nothing.
                                    if(AppController.modeMarking == 0) {
                                        MyIntent myIntent = new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class);
                                        startActivity(myIntent.getIntent());
                                    }
                                    else if(AppController.modeMarking == 1) {
                                        MyIntent myIntent = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class);
                                        startActivity(myIntent.getIntent());
                                    }
                                    else if(AppController.modeMarking == 2) {
                                        MyIntent myIntent = new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class);
                                        startActivity(myIntent.getIntent());
                                    }
                                }
                            }
                            else {
                                dialog("Aviso", "Não há funcionários ativos!\n\nClique na opção Atualizar Funcionários ou cadastre funcionários em nosso site.", false);
                            }
                        } catch (Exception e) {
                            // Failures are shown through ShowError with this handler's code; the
                            // adapter is still closed in finally.
                            new ShowError(MenuActivity.this).show("Mob016",e,false);
                        } finally {
                            if (dbAdapter != null)
                                dbAdapter.close();
                        }
                    }
                }
            });

            // Action Ver Pontos
            btnVerPontos.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    DbAdapter dbAdapter = null;
                    try {
                        dbAdapter = new DbAdapter(getApplicationContext());
                        dbAdapter.open();

                        // The employee check comes first; without employees, the same warning as
                        // the marking button is shown.
                        if(dbAdapter.existsEmpregados()) {

                            // Mode 0 opens the list viewer; every other mode opens the CPF viewer.
                            if (AppController.modeMarking == 0) {
                                MyIntent myIntent = new MyIntent(getApplicationContext(), VEmpregadoListaActivity.class);
                                startActivity(myIntent.getIntent());
                            } else {
                                MyIntent myIntent = new MyIntent(getApplicationContext(), VEmpregadoCPFActivity.class);
                                // The barcode extra is added only when multiLeitura is set. As in
                                // every use of addBundle here, finalize is called after adding the
                                // extra and before getIntent.
                                if(AppController.multiLeitura) {
                                    myIntent.addBundle("barcode", "true");
                                    myIntent.finalize();
                                }
                                startActivity(myIntent.getIntent());
                            }
                        }
                        else {
                            dialog("Aviso", "Não há funcionários ativos!\n\nClique na opção Atualizar Funcionários ou cadastre funcionários em nosso site.", false);
                        }
                    } catch (Exception e) {
                        new ShowError(MenuActivity.this).show("Mob017",e,false);
                    } finally {
                        if (dbAdapter != null)
                            dbAdapter.close();
                    }
                }
            });

            // Action Ver Funcionários
            btnEmpregados.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        // The flag is cleared before any sync screen is started from this button.
                        AppController.isConfigInicial = false;
                        AlertConnection alertConnection =  new AlertConnection(MenuActivity.this, null);
                        // Only when connected does a sync start: the locations sync when isPJ is
                        // true, the employee sync otherwise. Offline, the settings alert is shown
                        // instead.
                        if(alertConnection.isConnected()) {
                            if(AppController.isPJ) {
                                startActivity(new MyIntent(getApplicationContext(), SyncLocaisActivity.class).getIntent());
                            }
                            else {
                                startActivity(new MyIntent(getApplicationContext(), SyncEmpregadosActivity.class).getIntent());
                            }
                        }
                        else
                            alertConnection.showSettingsAlert();
                    } catch (Exception e) {
                        new ShowError(MenuActivity.this).show("Mob106", e, false);
                    }
                }
            });

            // Action Enviar
            btnEnviar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    DbAdapter dbAdapter = null;
                    try {
                        dbAdapter = new DbAdapter(getApplicationContext());
                        dbAdapter.open();

                        // The connection is checked only when there are marks waiting to be sent;
                        // otherwise the "nothing to send" warning is shown.
                        if(dbAdapter.existsPontosSEND()) {
                            AlertConnection alertConnection =  new AlertConnection(MenuActivity.this, null);
                            if(alertConnection.isConnected()) {

                                // With multiLeitura, the report dialog appears first and its OK
                                // button starts SyncMarksActivity. dialogRelatorio opens its own
                                // DbAdapter while this handler's adapter is still open, and each
                                // is closed by its own finally.
                                if (AppController.multiLeitura) {
                                    dialogRelatorio();
                                }
                                else {
                                    MyIntent myIntent = new MyIntent(getApplicationContext(), SyncMarksActivity.class);
                                    startActivity(myIntent.getIntent());
                                }
                            }
                            else
                                alertConnection.showSettingsAlert();
                        }
                        else {
                            dialog("Aviso", "Nâo existem marcações a enviar.", false);
                        }
                    } catch (Exception e) {
                        new ShowError(MenuActivity.this).show("Mob017",e,false);
                    } finally {
                        if (dbAdapter != null)
                            dbAdapter.close();
                    }
                }
            });

            // Action Opções
            btnOpcoes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // The password field accepts digits only and masks what is typed.
                    final EditText input = new EditText(MenuActivity.this);
                    input.setHint("Senha");
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    new AlertDialog.Builder(MenuActivity.this)
                            .setTitle("Senha de Acesso")
                            .setMessage("Insira a senha que encontra-se na aba CONFIG - \"Senha master para acesso as opções restritas no aplicativo\" no painel do gestor em nosso site:")
                            .setView(input)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editable value = input.getText();
                                    String text = value.toString();

                                    // Inside this listener, the call dialog(...) resolves to
                                    // MenuActivity.dialog, not to the DialogInterface parameter
                                    // that has the same name.
                                    if(StringUtils.isEmpty(text)) {
                                        dialog("Aviso", "Por favor informe a senha!", false);
                                        return;
                                    }

                                    // Exact String.equals against AppController.password; on a
                                    // match the options screen opens, otherwise the
                                    // incorrect-password warning appears.
                                    if(text.equals(AppController.password)) {
                                        MyIntent myIntent = new MyIntent(getApplicationContext(), OpcoesActivity.class);
                                        startActivity(myIntent.getIntent());
                                    }
                                    else
                                        dialog("Aviso", "A senha informada está incorreta!", false);
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            });

            // Action Consultar Online
            btnConsultarFolha.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // One numeric field takes either an employee CPF or the master password, and
                    // an employee match is tried before the password.
                    final EditText input = new EditText(MenuActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);

                    new AlertDialog.Builder(MenuActivity.this)
                            .setTitle("Acesso")
                            .setMessage("Informe o CPF do funcionário ou a senha de acesso:")
                            .setView(input)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    DbAdapter dbAdapter = null;
                                    try {
                                        Editable value = input.getText();
                                        String text = value.toString();
                                        dbAdapter = new DbAdapter(getApplicationContext());
                                        dbAdapter.open();
                                        // The lookup runs before the empty check, so an empty
                                        // entry still reaches the database, but it is answered by
                                        // the warning below.
                                        EmployeeVO empregado = dbAdapter.getEmployeeByCPF(text);

                                        if(StringUtils.isEmpty(text))
                                            dialog("Aviso", "Por favor informe o CPF do funcionário ou a senha master!", false);
                                        else if((empregado != null && empregado.id_employee > 0)) {
                                            if(AppController.senhaPonto)
                                                dialogSenhaPonto(empregado.id_employee, text);
                                            else {
                                                MyIntent myIntent = new MyIntent(getApplicationContext(), ConsultarFolhaActivity.class);
                                                myIntent.addBundle("employeeCPF", text);
                                                myIntent.finalize();
                                                startActivity(myIntent.getIntent());
                                            }
                                        }
                                        else {
                                            // When no employee matches, the text is compared with
                                            // the master password; a match opens the sheet without
                                            // an employeeCPF extra. For example, "123" with no
                                            // matching employee but equal to the password opens
                                            // the sheet with no extra.
                                            if(text.equals(AppController.password)) {
                                                startActivity(new MyIntent(getApplicationContext(), ConsultarFolhaActivity.class).getIntent());
                                            }
                                            else
                                                dialog("Aviso", "CPF ou senha incorreta!", false);
                                        }
                                    } catch (Exception e) {
                                        new ShowError(MenuActivity.this).show("Mob117", e, false);
                                    } finally {
                                        if (dbAdapter != null)
                                            dbAdapter.close();
                                    }
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            });
        }
        finally {
            startAutoSync();
        }
    }

    /**
     * A sync interval of zero or less stops the service if it is running. A positive interval
     * stops any running instance first and then starts it again.
     */
    private void startAutoSync() {
        DbAdapter dbAdapter = null;
        try {
            dbAdapter = new DbAdapter(MenuActivity.this);
            dbAdapter.open();
            if(dbAdapter.getTimeSync() <= 0) {
                if (Functions.isMyServiceRunning(MenuActivity.this, MobPontoServices.class)) {
                    stopService(new Intent(MenuActivity.this, MobPontoServices.class));
                }
            }
            else {
                // Stopping before starting makes each menu creation begin a fresh service instance
                // instead of only delivering a new start request to a running one.
                if (Functions.isMyServiceRunning(MenuActivity.this, MobPontoServices.class)) {
                    stopService(new Intent(MenuActivity.this, MobPontoServices.class));
                }
                startService(new Intent(MenuActivity.this, MobPontoServices.class));
            }
        }catch(Exception e){
            // Falha ao configurar a sincronização automática é ignorada
        }finally{
            if(dbAdapter!=null) {
                dbAdapter.close();
            }
        }
    }

    /**
     * Second step of the online sheet lookup: it checks the found employee's own password before
     * opening the sheet for that CPF.
     */
    private void dialogSenhaPonto(final long id_employee, final String cpf) {
        final EditText input = new EditText(this);
        // The input is numeric and masked as a numeric password.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Acesso");
        builder.setMessage("Informe a sua senha de ponto");
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DbAdapter dbAdapter = null;
                try {
                    String text = input.getText().toString();
                    dbAdapter = new DbAdapter(getApplicationContext());
                    dbAdapter.open();

                    // Validity is computed before the empty check, but an empty entry always gets
                    // the "blank" toast regardless of the result.
                    boolean isValido = dbAdapter.senhaValida(id_employee, text);
                    if(StringUtils.isEmpty(text)){
                        Toast.makeText(MenuActivity.this, "Senha em branco!", Toast.LENGTH_SHORT).show();
                    }
                    else if(isValido) {
                        MyIntent myIntent = new MyIntent(getApplicationContext(), ConsultarFolhaActivity.class);
                        myIntent.addBundle("employeeCPF", cpf);
                        myIntent.finalize();
                        startActivity(myIntent.getIntent());
                    }
                    else {
                        Toast.makeText(MenuActivity.this, "Senha incorreta!", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) {
                    // Errors during the check are shown through ShowError with this dialog's own
                    // code; the adapter is closed in finally.
                    new ShowError(MenuActivity.this).show("Mob187", e, false);
                }
                finally {
                    if (dbAdapter!=null)
                        dbAdapter.close();
                }
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a message with a single OK button. When mockLocation is true, OK also opens the
     * developer settings, which is where the mock location option is switched off.
     */
    private void dialog(String title, String message, final boolean mockLocation) {
        final AlertDialog dialog = new AlertDialog.Builder(MenuActivity.this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if(mockLocation)
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    } });

        // The back key is consumed, so the dialog closes only through its button.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Returning true for KEYCODE_BACK handles both key-down and key-up, so back never
                // reaches the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Loads the marks report text and shows it. When loading throws, the exception message is
     * shown instead, so the dialog still appears and OK still starts SyncMarksActivity.
     */
    private void dialogRelatorio() {
        String message;
        DbAdapter dbAdapter = null;
        try {
            dbAdapter = new DbAdapter(getApplicationContext());
            dbAdapter.open();
            message = dbAdapter.getRelatorioPontos();
        } catch (Exception e) {
            message = e.getMessage();
        } finally {
            if (dbAdapter != null)
                dbAdapter.close();
        }

        // The dialog is built only after the adapter has been closed in finally.
        final AlertDialog dialog = new AlertDialog.Builder(MenuActivity.this).create();
        dialog.setTitle("Relatório de Marcações");
        dialog.setMessage(message);
        dialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        MyIntent myIntent = new MyIntent(getApplicationContext(), SyncMarksActivity.class);
                        startActivity(myIntent.getIntent());
                    } });

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Returns false only when the shared clock has no time. In that case it also shows a dialog
     * whose only button stops the clock service and ends the process. With sync_dh_no_fim the
     * check is skipped and the method returns true.
     */
    private boolean verifyClockStart() {
        boolean result = true;
        try {
            if(AppController.sync_dh_no_fim)
                return result;

            /**
             * Show msg
             */
            ClockVO timeSharedVO = SharedClock.getTime(getApplicationContext());
            // Both null and empty times count as a clock that is not running.
            if(timeSharedVO.time == null || StringUtils.isEmpty(timeSharedVO.time)) {
                result = false;
                final AlertDialog dialog = new AlertDialog.Builder(MenuActivity.this).create();
                dialog.setTitle("Aviso");
                dialog.setMessage("Não foi possível iniciar o relógio interno, será necessário fechar o " +
                        "MobPonto e abri-lo novamente.");
                dialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "ENCERRAR",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                // Stop Clock Thread
                                stopService(new Intent(getBaseContext(), MyService.class));
                                AppController.closeApp();
                                System.exit(1);
                            } });

                // Back is swallowed so the user must choose ENCERRAR.
                dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            // An exception leaves result at its last value: true if thrown before the time check,
            // false if thrown after it was set.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads ALLOW_MOCK_LOCATION only on API 22 and lower, where any value other than "0" counts as
     * on. On newer versions, and on any exception during the read or comparison, it returns false.
     */
    public boolean isMockSettingsON() {
        boolean isMock = false;
        try {
            if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                String mock = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                isMock = !mock.equals("0");
            }
        }
        catch (Exception e) {
            isMock = false;
        }
        return isMock;
    }
}

/*
 * Asks for a service number during a time-mark flow and picks the next screen. onCreate builds the
 * window and registers this activity in AppController.otherActivity, then createActions wires the
 * OK button to onClick. onClick blocks an empty number only when
 * AppController.numAtendimentoObrigatorio is set, rewrites two reserved characters, and stores the
 * result on the shared AppController.ponto. It then starts the substitute list, a camera screen or
 * the registration screen, in that order of priority. Back returns to the operation-type screen or
 * to the employee-selection screen that matches modeMarking.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;

public class AtendimentoActivity extends Activity implements View.OnClickListener {

    private Button btnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atendimento);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (AppController.fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stores this instance in a shared static field of AppController.
        AppController.otherActivity = this;

        createActions();
    }

    public void createActions() {
        btnOK = (Button) findViewById(R.id.btnAtendimentoOK);
        btnOK.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            finish();
            // The finish call comes first, but it takes effect only after this method returns, so
            // the next activity is still started. When either the global or the current mark's
            // useDescanco flag is set, back leads to TipoOperacaoActivity.
            if (AppController.useDescanco || AppController.ponto.useDescanco) {
                startActivity(new MyIntent(getApplicationContext(), TipoOperacaoActivity.class).getIntent());
            } else {
                // modeMarking 0 opens the employee list, 1 the CPF entry screen and 2 the barcode
                // screen. Any other value starts nothing, so the screen just closes.
                if (AppController.modeMarking == 0)
                    startActivity(new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
                else if (AppController.modeMarking == 1)
                    startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
                else if (AppController.modeMarking == 2)
                    startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
            }

        } catch (Exception e) {
            // Failures while navigating back are reported through ShowError under the code Mob021.
            new ShowError(this).show("Mob021", e, false);
        }

    }


    @Override
    public void onClick(View v) {
        try {

            EditText edtNumAtendimento = (EditText) findViewById(R.id.edtNumAtendimento);

            String numAtendimento = edtNumAtendimento.getText().toString();

            // When the number is optional, an empty field passes through and an empty value is
            // stored.
            if (StringUtils.isEmpty(numAtendimento) && AppController.numAtendimentoObrigatorio) {
                edtNumAtendimento.setText("");

                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Campo em branco!");
                alertDialog.setMessage("Número do atendimento obrigatório!");

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Fechar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                    }
                });

                // Showing Alert Message
                alertDialog.show();

            } else {

                // DE SHARP (#) PARA (@R)
                numAtendimento = numAtendimento.replaceAll("\\#", "(@R)");

                // DE PINGA (|) PARA (%R)
                numAtendimento = numAtendimento.replaceAll("\\|", "(%R)");

                // After the replacements above, an input of "12#3|4" becomes "12(@R)3(%R)4". The
                // number is kept on the shared mark object and is not passed in the intent.
                AppController.ponto.numeroAtendimento = StringUtils.trimToEmpty(numAtendimento);

                // Substitute selection takes priority over the photo step. Each branch finishes
                // this screen after starting the next one, so back from there does not return
                // here.
                if (AppController.useSubstituto) {
                    startActivity(new MyIntent(getApplicationContext(), ListaSubstitutoActivity.class).getIntent());
                    this.finish();

                } else if (AppController.takePhoto) {
                    // On API level 23 (Marshmallow) and above Camera7Activity is used, and below
                    // it CameraActivity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startActivity(new MyIntent(getApplicationContext(), Camera7Activity.class).getIntent());
                    } else {
                        startActivity(new MyIntent(getApplicationContext(), CameraActivity.class).getIntent());
                    }
                    this.finish();

                } else {
                    startActivity(new MyIntent(getApplicationContext(), RegistrarPontoActivity.class).getIntent());
                    this.finish();

                }

            }

        } catch (Exception e) {
            // Any exception while handling OK is reported through ShowError under the code Mob022.
            new ShowError(this).show("Mob022", e, false);
        }
    }

}

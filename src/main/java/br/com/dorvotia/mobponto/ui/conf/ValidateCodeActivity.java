/*
 * Shows the screen where the user types the code that configures the app, then hands that code to
 * the SyncCodeWSActivity screen. onCreate builds the layout and window flags, then createActions
 * wires the validate button to onClick and, for resellers, hides one label. onClick rejects an
 * empty code with a dialog. When the connectivity check fails it shows the settings alert instead
 * of moving on. Pressing back does not close the screen directly but asks through encerraApp
 * whether to quit, and a yes stops the background service and clears the shared static state in
 * AppController.
 */
package br.com.dorvotia.mobponto.ui.conf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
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
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.ws.method.SyncCodeWSActivity;

public class ValidateCodeActivity extends Activity implements View.OnClickListener {

    private Button btnValidar;
    private TextView txtSite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_code);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Fullscreen is chosen by a static switch shared across screens. The layout flags let the
        // window extend over the screen edges, and FLAG_FULLSCREEN is OR-ed into the existing
        // attributes so that flags already set are kept.
        if (AppController.fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
        // Keep-screen-on is applied whether or not fullscreen is on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        createActions();
    }

    public void createActions() {
        btnValidar = (Button) findViewById(R.id.btnValidarCodigo);
        btnValidar.setOnClickListener(this);

        // INVISIBLE hides the label but keeps its space in the layout, so the rest of the screen
        // does not shift for resellers.
        if (AppController.isRevenda) {
            txtSite = (TextView) findViewById(R.id.textView2);
            txtSite.setVisibility(TextView.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        encerraApp();
    }

    /**
     * Back is routed here, so leaving this screen always goes through a yes/no dialog. Choosing
     * NÃO just closes the dialog and leaves the screen as it was.
     */
    private void encerraApp() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Fechar Aplicativo");
        alertDialog.setMessage("Sair do aplicativo ?");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The service is stopped before the static state is reset and the activity
                // finished, so it cannot keep running after the app's globals are cleared.
                stopService(new Intent(ValidateCodeActivity.this, MyService.class));

                AppController.resetAllStaticVars();
                Toast.makeText(ValidateCodeActivity.this, "MobPonto encerrado.", Toast.LENGTH_SHORT).show();
                finish();

            }
        });// SIM

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NÃO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });// NAO

        alertDialog.show();
    }


    @Override
    public void onClick(View v) {
        try {
            EditText edtCodigoApp = (EditText) findViewById(R.id.edtCodigoApp);

            String codigoApp = edtCodigoApp.getText().toString();

            // The field is cleared before the prompt. The entered code is passed on unchanged,
            // with no trimming.
            if (StringUtils.isEmpty(codigoApp)) {
                edtCodigoApp.setText("");
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Código em branco!");
                alertDialog.setMessage("Por favor informe o seu código!");

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Fechar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                    }
                });

                // Showing Alert Message
                alertDialog.show();

            } else {
                // CHECK CONNECTION
                AlertConnection alertConn = new AlertConnection(this, null);
                // The network check comes before leaving the screen, so without a connection the
                // user stays here with the typed code and is offered the settings alert.
                if (alertConn.isConnected()) {
                    MyIntent intent = new MyIntent(getApplicationContext(), SyncCodeWSActivity.class);
                    // The typed code travels to the sync screen under the key "code", attached
                    // before finalize and getIntent are called.
                    intent.addBundle("code", codigoApp);
                    intent.finalize();
                    startActivity(intent.getIntent());
                    // This screen is finished once the sync screen starts, so back from there does
                    // not return here.
                    this.finish();

                } else {
                    alertConn.showSettingsAlert();
                }
            }

        } catch (Exception e) {
            // Any exception during validation is reported through ShowError under the code Mob015.
            new ShowError(this).show("Mob015", e, false);
        }
    }


}

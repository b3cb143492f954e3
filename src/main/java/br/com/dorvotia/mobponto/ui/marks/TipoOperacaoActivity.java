/*
 * Lets the user choose the kind of time mark (worked, pause/rest or end of service) and then opens
 * the next screen of the marking flow. createActions fills the list, and a tap passes the chosen
 * label to doOption. doOption stores a code in the shared AppController.ponto.parada and picks the
 * next activity from global AppController flags. The labels are matched as exact strings, so the
 * texts in createActions and doOption must stay identical. The back button instead returns to the
 * workplace list or to the employee identification screen.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TipoOperacaoActivity extends Activity {

    private ListView listaOperacoes;
    private ArrayAdapter<String> operacoesAdapter;
    private List<String> listItens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipo_operacao);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Modo de tela cheia
        if (AppController.fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(getWindow().getAttributes());
        }
        // Mantém a tela ligada
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Publishes this instance through the shared AppController.otherActivity field before the
        // list is built.
        AppController.otherActivity = this;
        createActions();
    }

    @Override
    public void onBackPressed() {
        DbAdapter db = null;
        try {
            // The adapter is closed in finally even if a query or navigation throws; any failure
            // is reported with code Mob531 instead of crashing.
            db = new DbAdapter(getApplicationContext());
            db.open();
            // Desmarca descanso
            AppController.ponto.useDescanco = false;
            // If locaisPorFuncionario returns true, the chosen workplace is reset to 0 and the
            // workplace list reopens. If modeMarking is none of 0, 1 or 2, the activity just
            // finishes without opening another screen.
            if (db.locaisPorFuncionario()) {
                finish();
                AppController.ponto.id_workplace = 0L;
                startActivity(new MyIntent(getApplicationContext(), LocaisActivity.class).getIntent());
            } else {
                finish();
                // Volta para a tela de identificação conforme o modo de marcação
                if (AppController.modeMarking == 0)
                    startActivity(new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
                else if (AppController.modeMarking == 1)
                    startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
                else if (AppController.modeMarking == 2)
                    startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
            }
        } catch (Exception e) {
            new ShowError(this).show("Mob531", e, false);
        } finally {
            if (db != null)
                db.close();
        }
    }

    public void createActions() {
        listaOperacoes = (ListView) findViewById(R.id.listOperacoes);

        // The third option is added only when useNumeroAtendimento is on, so parada can only
        // become 2 in that mode.
        listItens = new ArrayList<>();
        listItens.add("Trabalhada");
        listItens.add("Pausa/Descanso");
        if (AppController.useNumeroAtendimento)
            listItens.add("Encerrar Atendimento");

        operacoesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listItens);
        listaOperacoes.setAdapter(operacoesAdapter);
        listaOperacoes.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listaOperacoes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                // Define o item que foi selecionado
                listaOperacoes.setSelection(position);
                // Obtém o item selecionado
                String operacao = (String) listView.getItemAtPosition(position);
                doOption(operacao);
            }
        });
    }

    private void doOption(String operacao) {
        // Trimming also turns null into an empty string; a label that matches none of the branches
        // leaves parada at its previous value.
        operacao = StringUtils.trimToEmpty(operacao);
        // 0 = trabalhada, 1 = pausa, 2 = encerrar atendimento
        if (operacao.equals("Trabalhada")) {
            AppController.ponto.parada = 0;
        } else if (operacao.equals("Pausa/Descanso")) {
            AppController.ponto.parada = 1;
        } else if (operacao.equals("Encerrar Atendimento")) {
            AppController.ponto.parada = 2;
        }
        // A pause always continues straight to the marking flow. For example, with
        // useNumeroAtendimento on, "Trabalhada" (0) and "Encerrar Atendimento" (2) open
        // AtendimentoActivity, but "Pausa/Descanso" (1) does not.
        if (!AppController.useNumeroAtendimento || AppController.ponto.parada == 1) {
            finish();
            // The substitute list takes priority over the photo. The camera screen is chosen by
            // API level, with Camera7Activity from Android M (API 23) on.
            if (AppController.useSubstituto) {
                startActivity(new MyIntent(getApplicationContext(), ListaSubstitutoActivity.class).getIntent());
            } else if (AppController.takePhoto) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    startActivity(new MyIntent(getApplicationContext(), Camera7Activity.class).getIntent());
                } else {
                    startActivity(new MyIntent(getApplicationContext(), CameraActivity.class).getIntent());
                }
            } else {
                startActivity(new MyIntent(getApplicationContext(), RegistrarPontoActivity.class).getIntent());
            }
        } else {
            finish();
            startActivity(new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so no menu entries appear.
        return true;
    }

}

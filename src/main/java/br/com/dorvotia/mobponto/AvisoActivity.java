/*
 * Shows a notice, rendered from HTML, giving the default master password for the settings and
 * timesheet menus and how to change it on the website. The OK button opens ValidateCodeActivity
 * and closes this screen. The back key is swallowed, so the button is the only way forward. Main
 * opens this screen when the code is not yet validated and a connection exists.
 */
package br.com.dorvotia.mobponto;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.conf.ValidateCodeActivity;
import br.com.dorvotia.mobponto.util.MyIntent;

public class AvisoActivity extends Activity {

	private TextView texto;	
	private Button btnOK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aviso);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // fullscreen or not
        if (AppController.fullscreen) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
    		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    		getWindow().setAttributes(attrs);
    	}        
        // deixa sempre the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        createActions();        
	}
	
	public void createActions() {
		btnOK = (Button) findViewById(R.id.btnAviso);
		this.texto = (TextView) findViewById(R.id.textView50);
		// Html.fromHtml turns the bold, font-color and line-break tags into styled text for the
		// TextView.
		this.texto.setText(Html.fromHtml("A senha master para acessar o menu <b>CONFIGURAÇÕES</b> e <b>CONSULTAR FOLHA</b> se não alterada no site, é <font color='#e94700'><b>19283746</b></font>, por favor anote esta senha." +
				"<br><br>Caso queira alterá-la acesse sua conta em nosso site e acesse o menu <font color='#e94700'>CONFIG</font>."));
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					MyIntent myIntent = new MyIntent(getApplicationContext(),ValidateCodeActivity.class);
					startActivity(myIntent.getIntent());
					// Finishing removes the notice from the back stack, so going back from
					// ValidateCodeActivity does not return here.
					finish();								
				} catch (Exception e) {
					// A failure to open the next screen is reported with code Mob003 instead of
					// escaping the click handler.
					new ShowError(AvisoActivity.this).show("Mob003",e,false);
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu stays empty.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// disable go Back
	}	 
}

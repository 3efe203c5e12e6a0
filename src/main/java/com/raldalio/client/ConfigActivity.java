/*
 * Collects a login and password, posts them through Configs.getPostLogin, and on a logged-in reply
 * lists the returned playlists in a spinner; picking one stores the cid, playlist id, security key
 * and screen resolution through DB.setConfigs and then hands over to MainActivity via fim(). A
 * five-minute CountDownTimer also calls fim() if nobody finishes logging in, and it is cancelled
 * once playlists are shown or the activity is destroyed. While a request runs, the active button
 * is greyed, made unclickable and relabelled "Aguarde...", and the error branches put it back.
 */
package com.raldalio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends Activity {
	/**
	 * Kept so the anonymous listeners and callbacks can pass this Activity as the Context for
	 * dialogs, the adapter and DB.
	 */
	private Activity tela;
	private Button btn, ok;
	private EditText login;
	private EditText senha;
	private LinearLayout frmList;
	private LinearLayout frmLogin;
	/**
	 * Holds the most recent parsed login reply and is overwritten on each successful response.
	 */
	private JSONObject json;
	private Spinner list;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	protected Handler handler = new Handler();
	public AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Runs for 1000*60*5 = 300000 ms and ticks every 5000 ms, so about 60 ticks; onFinish leaves
	 * for MainActivity even if no login was completed.
	 */
	CountDownTimer auto_restart = new CountDownTimer(1000*60*5, 5000) {
		public void onTick(long millisUntilFinished) {
			if(((1000*30)-millisUntilFinished)/1000 >= 60)
				Log.out("Time: " + millisUntilFinished / 1000);
		}
		public void onFinish() {
			fim();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
Log.out("Tela Login=====================================================================================================");
		tela = this;
		// permitAll turns off every thread-policy check for this thread, so blocking work started
		// from UI callbacks, such as the DB reads inside Configs.getServerPOST and DB.setConfigs,
		// runs without StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		frmLogin = findViewById(R.id.frmLogin);
		frmList = findViewById(R.id.frmList);
		list = findViewById(R.id.list);
		login = findViewById(R.id.Login);
		senha = findViewById(R.id.Senha);
		btn = findViewById(R.id.Entrar);
		ok = findViewById(R.id.Ok);

		// An alpha of 140 out of 255 leaves the form backgrounds about 55% opaque, so the screen
		// behind shows through.
		frmLogin.getBackground().setAlpha(140);
		frmList.getBackground().setAlpha(140);

		auto_restart.start();
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String user = login.getText().toString();
				String pass = senha.getText().toString();

				// With an empty user or password nothing is sent; the else branch only shakes the
				// form.
				if(user.length() > 0 && pass.length() > 0) {
					// Disabling the button first stops a second tap from starting a parallel login
					// POST while this one is pending.
					btn.setClickable(false);
					btn.setTextColor(Color.parseColor("#999999"));
					btn.setText("Aguarde...");
					try {
						client.post(Configs.server_url, Configs.getPostLogin(user, pass),
							new AsyncHttpResponseHandler(){
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									String text = new String(responseBody, "UTF-8");
									// An empty body counts as a rejected login: the password is
									// cleared and the form shakes.
									if(text.length() > 0){
										json = new JSONObject(text);
										boolean logged = false;

										// A missing "logged" key is swallowed here, leaving logged
										// false, so the reply gets the "Resposta inesperada"
										// dialog instead of reaching the outer catch.
										try{
											logged = json.getString("logged").equals("1");
										}catch(Exception e1){}

										if(logged){
											Log.out("Passaport Ok! Conexão bem sucedida!");
											final String cid = json.getString("cid");

											// Every key except "logged", "cid" and one more is a numbered playlist entry
											int n = json.length()-3;
											// For a reply holding logged, cid, one other key and
											// entries "0" and "1", length is 5 and n is 2; the
											// entry keys must run from 0 to n-1, otherwise
											// getJSONObject throws and the outer catch shows the
											// error dialog.
											String[] cap = new String[n];
											// Maps each display name to
											// "playlist_id:security_key"; a repeated name
											// overwrites the earlier entry, while cap still lists
											// both.
											final JSONObject playlists = new JSONObject();

											for(int j=0; j<n; j++) {
												JSONObject obj = json.getJSONObject(String.valueOf(j));
												cap[j] = obj.getString("name");
												playlists.put(cap[j], obj.getString("playlist_id") + ":" + obj.getString("security_key"));
											}

											// With n == 0 the spinner would be empty, so the user
											// stays on the login form.
											if(n == 0) {
												Log.out("Nenhuma playlist disponível!");
												new AlertDialog.Builder(tela).setMessage("Nenhuma playlist foi criada para o ponto.\nCrie no painel de gerenciamento e tente novamente!").setNegativeButton("Ok", null).show();
												btn.setText("Entrar");
												btn.setTextColor(Color.parseColor("#000000"));
												btn.setClickable(true);
											}else{
												hide(frmLogin);
												show(frmList);
												// Cancelling here stops the five-minute fallback
												// from leaving the screen while a playlist is being
												// chosen.
												auto_restart.cancel();

												ArrayAdapter adapter = new ArrayAdapter(tela, android.R.layout.simple_list_item_1, cap);
												list.setAdapter(adapter);

												// Set again on every successful login, replacing the
												// previous listener, and captures this reply's cid
												// and playlists.
												ok.setOnClickListener(new View.OnClickListener() {
													public void onClick(View view) {
														ok.setClickable(false);
														list.setClickable(false);
														ok.setTextColor(Color.parseColor("#999999"));
														ok.setText("Aguarde...");

														// Posting defers the save to a later pass of the
														// main loop, so the greyed-out state set just above
														// can be drawn first.
														handler.post(new Runnable() {
															@Override
															public void run() {
																try {
																	// String.valueOf turns a null selection into "null",
																	// which is not a key in playlists, so getString
																	// throws and the JSONException branch restores the
																	// button.
																	String sel = String.valueOf(list.getSelectedItem());
																	DB db = new DB(tela);

																	// split with limit 2 keeps any further ':' in the
																	// key: "12:ab:cd" gives id "12" and security key
																	// "ab:cd".
																	String playlist_id = playlists.getString(sel).split(":",2)[0];
																	String security_key = playlists.getString(sel).split(":",2)[1];

																	if (db.setConfigs(cid, playlist_id, security_key, Functions.getResolucao(tela))) {
																		Log.out("Configurações salvas com sucesso!");
																		fim();
																	} else {
																		Log.out("Não foi possível salvar as configurações!");
																		new AlertDialog.Builder(tela).setMessage("Não foi possível salvar as configurações!").setNegativeButton("Ok", null).show();
																		ok.setClickable(true);
																		list.setClickable(true);
																		ok.setTextColor(Color.parseColor("#000000"));
																		ok.setText("Salvar");
																	}
																}catch (JSONException e) {
																	new AlertDialog.Builder(tela).setMessage("Não foi possível salvar as configurações!").setNegativeButton("Ok", null).show();
																	ok.setClickable(true);
																	list.setClickable(true);
																	ok.setTextColor(Color.parseColor("#000000"));
																	ok.setText("Salvar");
																	Log.out("Erro SALVAR onClick: " + e.getMessage());
																	e.printStackTrace();
																}
															}
														});
													}
												});
											}
										}else{
											new AlertDialog.Builder(tela).setMessage("Resposta inesperada!").setNegativeButton("Ok", null).show();
											btn.setText("Entrar");
											btn.setTextColor(Color.parseColor("#000000"));
											btn.setClickable(true);
										}
									}else{
										Log.out("Passaport inválido!");
										senha.setText("");
										anime();
										btn.setText("Entrar");
										btn.setTextColor(Color.parseColor("#000000"));
										btn.setClickable(true);
									}
								}catch(Exception e){
									// Reached on a bad encoding, malformed JSON, or a missing
									// "cid" or entry field; the login button is restored.
									new AlertDialog.Builder(tela).setMessage("Resposta inesperada!").setNegativeButton("Ok", null).show();
									btn.setText("Entrar");
									btn.setTextColor(Color.parseColor("#000000"));
									btn.setClickable(true);
									Log.out("Error: " + e.getMessage());
									e.getStackTrace();
								}
							}
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
								new AlertDialog.Builder(tela).setMessage("Não foi possível se conectar ao servidor!").setNegativeButton("Ok", null).show();
								btn.setText("Entrar");
								btn.setTextColor(Color.parseColor("#000000"));
								btn.setClickable(true);
								Log.out("Passaport Error! Não foi possível se conectar ao servidor!");
								// headers can be null here, so the ternary logs either the header
								// count or "null".
								Log.out("throwable: " + throwable.getMessage() + " | statusCode: " + statusCode + " | headers: " + ((headers != null) ? headers.length : headers));
							}
						});

					}catch (Exception e){
						// Catches exceptions thrown synchronously while the parameters are built
						// or the POST is started, before any callback runs.
						new AlertDialog.Builder(tela).setMessage("Não foi possível se conectar ao servidor!").setNegativeButton("Ok", null).show();
						btn.setText("Entrar");
						btn.setTextColor(Color.parseColor("#000000"));
						btn.setClickable(true);
						Log.out("Erro: " + e.getMessage());
						e.printStackTrace();
					}
				}else{
					anime();
				}
			}
		});
	}

	public void hide(View v){
		v.setVisibility(View.INVISIBLE);
	}
	public void show(View v){
		v.setVisibility(View.VISIBLE);
	}

	public void anime(){
		// Shakes the login form by sliding it from -15 to 15 px over 20 ms, played 4 times (1 run
		// plus 3 repeats), about 80 ms in total.
		TranslateAnimation translate = new TranslateAnimation(-15, 15, 0, 0);
		translate.setDuration(20);
		translate.setRepeatCount(3);
		frmLogin.startAnimation(translate);
	}

	/**
	 * Called from the timer's onFinish and after a successful save; turning off transitions around
	 * startActivity and calling finish makes MainActivity replace this screen, so Back does not
	 * return here.
	 */
	public void fim(){
			overridePendingTransition(0, 0);
			Intent it = new Intent(getBaseContext(), MainActivity.class);
			startActivity(it);
			overridePendingTransition(0, 0);
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The cancel is posted to the handler, so it runs on a later main-loop pass after this
		// method returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				auto_restart.cancel();
			}
		});
	}
}

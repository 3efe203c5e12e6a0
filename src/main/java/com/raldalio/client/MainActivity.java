/*
 * Runs the startup screen: it hides the system bars, shows a cached or built-in loading image,
 * then either asks AttractiveService to start or opens ConfigActivity, depending on Cache.install.
 * Progress returns as ATTRACTIVE_RECEIVER broadcasts handled by the inner receiver, which shows
 * status text or moves on to configuration or the player. The receiver is registered in onCreate
 * and unregistered after onDestroy.
 */
package com.raldalio.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * Fullscreen plus hidden navigation, reapplied by mHideRunnable whenever the bars reappear.
     */
    protected View decorView = null; protected final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

//-------- Retorno em Main Thread ----------------
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Lifting StrictMode's thread checks lets disk and network calls run on the main thread
        // without raising violations.
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.out("Tela Inicial=====================================================================================================");


//--------------- esconde navbar-----------------------------------------------------------------------

        try {
            decorView = getWindow().getDecorView(); decorView.setSystemUiVisibility(uiOptions);

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override public void onSystemUiVisibilityChange(int visibility) {
                    // When the fullscreen flag clears, for instance after a swipe shows the bars,
                    // they are hidden again after a delay.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) { delayedHide(); }
                }
            });

        }catch (Exception e){Log.out("ERROR Main.decorView: "+e.getMessage());}

//--------------- AttractiveReceiver -----------------------------------------------------------------------

        IntentFilter filter = new IntentFilter("ATTRACTIVE_RECEIVER"); filter.addCategory(Intent.CATEGORY_DEFAULT); receiver = new AttractiveReceiver(); registerReceiver(receiver, filter);

//---------------- Imagem de Loading ---------------------------------------------------------------------
        Bitmap bitmapLoading=null; String urlLoading=Cache.getUrlImageLoading();

        // An empty URL skips decoding, and a failed decode leaves null too, so both show the
        // built-in drawable.
        if (urlLoading.length()>0){ bitmapLoading = Cache.decodeFile(urlLoading); }

        ImageView img = findViewById(R.id.imageView1);

        if (bitmapLoading==null){
            try{ img.setBackgroundResource(R.drawable.loading); Log.out("loading: imagem padrao"); }catch(Exception e){ Log.out("loading: "+urlLoading+" ERROR: "+e.getMessage()); }
        }else{
            // getDateLoading is passed as the timestamp: null prints the current corrected time, a
            // non-positive value prints null.
            try{ img.setImageBitmap(bitmapLoading); Log.out("loading: "+urlLoading+" ("+(new HoraCerta()).get("datetime",Cache.getDateLoading())+")"); }catch(Exception e){ Log.out("loading: "+urlLoading+" ERROR: "+e.getMessage()); }
        }

        boolean hasConfigs=Cache.install();

        if (hasConfigs) {
            // Interval equals total, so onFinish fires once after two seconds to send start.
            new CountDownTimer(2000, 2000) {
                public void onTick(long millisUntilFinished) { }
                public void onFinish() { Command("start"); }
            }.start();
        }else{
            goConfig();
        }

    }

    /**
     * Text is set and logged only when it differs from what is shown, so repeated status
     * broadcasts add no log lines.
     */
    protected void Msg(String msg){ if (!(((TextView) findViewById(R.id.textView1)).getText().equals(msg))){ ((TextView) findViewById(R.id.textView1)).setText(msg); Log.out(msg); } }

    /**
     * Sends cmd as an extra on an explicit ATTRACTIVE_SERVICE intent for AttractiveService; a
     * start failure is only logged.
     */
    protected void Command(String cmd){ try{ Intent intent = new Intent("ATTRACTIVE_SERVICE", null, MainActivity.this, AttractiveService.class); intent.putExtra("cmd", cmd); startService(intent); }catch (Exception e){ Log.out("Erro ao Iniciar(Command()): "+e.getMessage()); } }

    private void goPlayer(){
        // overridePendingTransition(0, 0) switches without animation, and finish removes this
        // screen from the back stack.
        startActivity(new Intent(getBaseContext(), PlayerActivity.class)); overridePendingTransition(0, 0); finish();
    }

    public void goConfig(){
        finish(); overridePendingTransition(0, 0); startActivity(new Intent(getBaseContext(), ConfigActivity.class));
    }

//--------------- AttractiveReceiver -----------------------------------------------------------------------

    private AttractiveReceiver receiver;

    public class AttractiveReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) { try{

            String msg="";
            // A non-empty msg takes precedence and ends handling; otherwise login opens
            // configuration, play or updating_process opens the player, and other results are only
            // logged.
            if (intent.hasExtra("msg")) { msg = intent.getStringExtra("msg"); if (!msg.isEmpty()){ Msg(msg); return; } }

            String result="";
            if (intent.hasExtra("result")) { result = intent.getStringExtra("result"); }

            Log.out("CMD: "+result);

            if (result.equals("login")){ goConfig(); }
            else if(result.equals("play") || result.equals("updating_process")){ goPlayer(); }

        }catch(Exception e){ Log.out("ERROR AttractiveReceiver.onReceive(): "+e.getMessage()); } }

    }

//------------------- esconde navbar -------------------------------------------------------------------------
    Handler mHideHandler = new Handler(); Runnable mHideRunnable = new Runnable() { @Override public void run() { try{ decorView.setSystemUiVisibility(uiOptions); }catch (Exception e){Log.out("Error Main.mHideRunnable: "+e.getMessage());} } };
    /**
     * Removing the pending runnable first keeps at most one hide queued, and each visibility
     * change restarts the three-second wait.
     */
    private void delayedHide(){ try{ mHideHandler.removeCallbacks(mHideRunnable); mHideHandler.postDelayed(mHideRunnable, 3000); }catch (Exception e){Log.out("Error Main.delayedHide(): "+e.getMessage());} }

    /**
     * Unregistering is posted to the handler, so it runs after onDestroy returns, and any queued
     * hide is dropped.
     */
    @Override protected void onDestroy(){ super.onDestroy(); mHideHandler.post(new Runnable() { @Override public void run() { unregisterReceiver(receiver); mHideHandler.removeCallbacks(mHideRunnable); } }); }

}

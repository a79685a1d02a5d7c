/*
 * Screen for picking a background from fifteen bundled drawables shown in a three-column grid.
 * onCreate loads a banner and an interstitial ad, creates a wake lock that is held while the
 * screen is resumed, sizes the back icon, and then starts Retrive_BG. That task decodes the
 * drawables off the main thread behind a dialog, then gives the list to NBI_BG_Adapter, which
 * saves each choice to the "VideoPath" preferences. The back icon and the back key both show the
 * interstitial if it has loaded and open NBI_MainActivity, either when the ad closes or at once,
 * and then finish this screen.
 */
package com.prisavio.callthemes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class NBI_Change_Background extends AppCompatActivity 
{
    ImageView img_back;
    NBI_BG_Adapter adapter;
    RecyclerView rcv_bg;

    ArrayList<Bitmap> bg_list;
    int ScreenWidth;
    int ScreenHeight;
    DisplayMetrics metrics;

    private SharedPreferences.Editor et_background;
    private SharedPreferences pref_background;
    AdView adView;

    InterstitialAd interstitialAd;
    PowerManager.WakeLock wl;
    @Override
    protected void onResume() {
        super.onResume();
        // wl is created in onCreate, which runs before the first onResume. Each acquire here is
        // paired with the release in onPause.
        wl.acquire();
    }

    @Override
    protected void onPause() {
        // Released when the screen is left, so the phone may sleep again; onResume takes it back.
        wl.release();
        super.onPause();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nbi_activity_change_background);

        loadBanner();
        loadInterstitial();

        rcv_bg=findViewById(R.id.rcv_bg);
        img_back=findViewById(R.id.img_back);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on at full brightness while held.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");
        metrics=getResources().getDisplayMetrics();
        ScreenWidth = metrics.widthPixels;
        ScreenHeight = metrics.heightPixels;

        // Scales a 95 px icon from a 1080x1920 reference. On a 720x1280 screen, 720*95/1080 and
        // 1280*95/1920 both come to 63. Multiplying before dividing keeps the integer result from
        // rounding down to a coarser value.
        LinearLayout.LayoutParams layoutParams_back=new LinearLayout.LayoutParams(ScreenWidth*95/1080,ScreenHeight*95/1920);
        img_back.setLayoutParams(layoutParams_back);

        // Same preferences file as the adapter; setBackground writes the same two keys.
        pref_background=getSharedPreferences("VideoPath",MODE_PRIVATE);
        et_background=pref_background.edit();
       
       img_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is set just before show, so the main screen opens only after the ad
                // is closed. If the ad has not loaded, the main screen opens right away.
                if(interstitialAd.isLoaded()){
                    interstitialAd.setAdListener(new AdListener(){
                        @Override
                        public void onAdClosed() {

                            Intent backIntent=new Intent(NBI_Change_Background.this,NBI_MainActivity.class);
                            startActivity(backIntent);

                        }
                    });
                    interstitialAd.show();

                }
                else {
                    Intent backIntent=new Intent(NBI_Change_Background.this,NBI_MainActivity.class);
                    startActivity(backIntent);

                }

                // Runs at once in both branches, so this screen closes while the ad is still on
                // screen.
                finish();
            }
        });
        
        // Decoding fifteen bitmaps is kept off the main thread. onPostExecute then runs on the
        // main thread and sets up the grid.
        new Retrive_BG().execute();
    }
    @Override
    public void onBackPressed() {
        // The default back handling runs first; the ad and navigation steps below run after it.
        super.onBackPressed();

        if(interstitialAd.isLoaded()){
            interstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    Intent backIntent=new Intent(NBI_Change_Background.this,NBI_MainActivity.class);
                    startActivity(backIntent);

                }
            });
            interstitialAd.show();

        }
        else {
            Intent backIntent=new Intent(NBI_Change_Background.this,NBI_MainActivity.class);
            startActivity(backIntent);

        }
        finish();


    }
    public class Retrive_BG extends AsyncTask<Void,Void,Void>
    {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(NBI_Change_Background.this);
            // The dialog can't be cancelled, so the grid can't be used until loading ends.
            pd.setCancelable(false);
            pd.setMessage("Loading Backgrounds");
            pd.show();
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            getBG();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // getBG always adds fifteen entries, so this branch runs whenever doInBackground
            // returns normally, and that is the only place the dialog is dismissed.
            if(bg_list.size()!=0)
            {
                pd.dismiss();
                adapter=new NBI_BG_Adapter(NBI_Change_Background.this,bg_list);
                rcv_bg.setAdapter(adapter);
                // A span of 3 matches the adapter's screenwidth/3 tile size.
                GridLayoutManager mLayoutManager = new GridLayoutManager(NBI_Change_Background.this, 3);
                rcv_bg.setLayoutManager(mLayoutManager);
            }
        }
    }
    
    /**
     * Does the same writes as the adapter's click handler, then shows a toast. commit saves
     * synchronously before returning.
     */
    public void setBackground(int position)
    {
        String bg=BitmapToString(bg_list.get(position));
        et_background.putString("bg",bg);
        et_background.putInt("bg_pos",position);
        et_background.commit();

        Toast.makeText(getApplicationContext(),"Background is set",Toast.LENGTH_LONG).show();
    }
    
    /**
     * Same encoding as NBI_BG_Adapter.BitmapToString: lossless PNG, then Base64.
     */
    public static String BitmapToString(Bitmap bitmap)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
    /**
     * Assigns the field as well as returning it; onPostExecute reads the field, and AsyncTask
     * makes the background write visible there. decodeResource scales each image for the screen
     * density, and its result is added even if it is null.
     */
    public ArrayList<Bitmap> getBG()
    {
        bg_list=new ArrayList();
        
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_00));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_01));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_02));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_03));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_04));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_05));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_06));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_07));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_08));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_09));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_10));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_11));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_12));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_13));
        bg_list.add(BitmapFactory.decodeResource(getResources(),R.drawable.bg_14));

        return bg_list;
    }
    private void loadInterstitial() {
        // Instantiate an InterstitialAd object.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_id));
        // The request comes from ConsentSDK.getAdRequest. Loading is asynchronous, so isLoaded
        // stays false until it finishes, and the back handlers check that.
        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        interstitialAd.loadAd(adRequest);
    }

    private void loadBanner() {
        // adView comes from the content view, so this must run after setContentView, as onCreate
        // does.
        adView=findViewById(R.id.adView);
        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);
    }
}

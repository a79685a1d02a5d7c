/*
 * Turns phone-state and outgoing-call broadcasts into show and hide actions for
 * NBI_Incoming_Service and into call-lifecycle hooks. onReceive reads the "service" flag from the
 * "VideoPath" preferences and maps the broadcast's state string to a TelephonyManager call state.
 * On ringing it starts the service with the caller's number; on idle or off-hook it hides layout1
 * and stops the service. It then passes the state to onCallStateChanged. That method compares the
 * state with the static lastState to tell a pickup, a dialled call, a missed call and the end of a
 * call apart, and calls the matching protected hook. Call state lives in static fields, so it
 * carries over between receiver instances.
 */
package com.prisavio.callthemes;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import java.util.Date;

public class NBI_PhonecallReceiver extends BroadcastReceiver {
    /**
     * True after an idle or off-hook broadcast and false after a ringing one.
     */
    public static boolean is_call=false;
    /**
     * Holds the last state handled by onCallStateChanged. It starts at idle, so an idle broadcast
     * that arrives first counts as no change and runs no hook.
     */
    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    public static int state;
    public static boolean isIncoming;
    /**
     * Set when ringing starts or when off-hook follows idle, and passed to the ended and missed
     * hooks as the call's start.
     */
    private static Date callStartTime;
    /**
     * Set from the outgoing-call broadcast and overwritten by the caller's number on ringing, so
     * the end hooks report the number of the current call.
     */
    private static String savedNumber;
    public static boolean callReceive=false;
    Context context;
    SharedPreferences pref;
    /**
     * "Outgoing..." or "Incoming...", whichever direction the latest broadcast showed.
     */
    public static String text;
    /**
     * service_flag mirrors the saved "service" preference and is reread on every broadcast. It
     * decides whether the overlay service is started or stopped.
     */
    boolean service_flag=false,is_outgoing=false;
    SharedPreferences.Editor editor;
    boolean b;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context=context;
        //get preferences
        pref = this.context.getSharedPreferences("VideoPath", Context.MODE_PRIVATE);
        editor = pref.edit();
        service_flag=pref.getBoolean("service",false);
        Log.e("Intent", "" + intent.getAction());

        //if call is outgoing call
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            //Do something when user make a outgoing call
            Log.e("Outgoing", "st");
            text="Outgoing...";
            //Get outgoing call number
            String outgoing_number = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
            // The off-hook branch of onCallStateChanged reports savedNumber, not its number
            // argument, so the dialled number must be stored here first.
            savedNumber = outgoing_number;

            if(is_outgoing)
                service_flag = false;

        } else {
            //phone state and incoming number from the broadcast extras
            String statestr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

            // Can be null, in which case the ringing branch logs it and does not start the
            // service.
            String incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            Log.e("statestr",""+statestr);
            // Broadcasts without a state extra are dropped entirely, including the hand-off to
            // onCallStateChanged.
            if(statestr!=null)
            {
                Log.e("statestr","not null");
                if(statestr.equals(TelephonyManager.EXTRA_STATE_IDLE))
                {
                    is_call=true;
                    state=TelephonyManager.CALL_STATE_IDLE;
                    Log.e("onreciver","idele");
                    // The overlay is only hidden, and the service only stopped with its "stop"
                    // extra, when the feature is enabled and the static view exists; a null
                    // layout1 would otherwise throw here.
                    if(service_flag && NBI_Incoming_Service.layout1!=null)
                    {
                        NBI_Incoming_Service.layout1.setVisibility(View.GONE);
                        Intent stopIntent = new Intent(this.context, NBI_Incoming_Service.class);
                        stopIntent.putExtra("stop",true);
                        this.context.stopService(stopIntent);
                    }

                }else  if(statestr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                {
                    is_call=true;
                    state=TelephonyManager.CALL_STATE_OFFHOOK;
                    Log.e("onreciver","ofbook");

                    if(service_flag &&  NBI_Incoming_Service.layout1!=null)
                    {
                        NBI_Incoming_Service.layout1.setVisibility(View.GONE);
                        Intent stopIntent = new Intent(this.context, NBI_Incoming_Service.class);
                        stopIntent.putExtra("stop",true);
                        this.context.stopService(stopIntent);
                    }
                    Log.e("otgoing", "" + is_outgoing + callReceive);

                }else
                {
                    // Any state string other than idle or off-hook is handled as ringing.
                    is_call=false;
                    Log.e("receiver","call");
                    state=TelephonyManager.CALL_STATE_RINGING;
                    Log.e("CALL_STATE_RINGING", "CALL_STATE_RINGING");
                    text="Incoming...";
                    if(incomingNumber!=null){
                        Log.e("number ", "number " + incomingNumber);

                        if(service_flag) {
                            Intent incomingService = new Intent(this.context, NBI_Incoming_Service.class);
                            incomingService.putExtra("incomingNumber",incomingNumber);
                            // From Android O, apps must start a background service through
                            // startForegroundService, and that service must then call
                            // startForeground soon after.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                this.context.startForegroundService(incomingService);
                            }else {
                                this.context.startService(incomingService);
                            }
                        }
                    }else {
                        Log.e("number null", "number null");
                    }
                }
                // Runs after the service handling above for every state, so the hooks and the
                // overlay see the same transition.
                onCallStateChanged(this.context,state,incomingNumber);
            }
        }
    }

    
    /**
     * Scans the running services for one whose class name matches NBI_Incoming_Service.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NBI_Incoming_Service.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public NBI_PhonecallReceiver() {
    }
    //Derived classes will set these to change behavior
    protected void onIncomingCallStarted(Context ctx, String number, Date start){}
    protected void onOutgoingCallStarted(Context ctx, String number, Date start){}
    protected void onIncomingCallEnded(Context ctx,String number,Date start,Date end){}
    protected void onOutgoingCallEnded(Context ctx,String number,Date start,Date end){}
    protected void onMissedCall(Context ctx,String number,Date start){}
    public void onCallStateChanged(Context context,int state,String number)
    {
        // Returns before lastState is touched, so repeated broadcasts of one state run no hook a
        // second time.
        if(lastState==state){
            //No change, debounce extras
            return;
        }
        switch (state)
        {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming=true;
                callStartTime=new Date();
                // The caller's number replaces any number saved from an earlier outgoing call.
                savedNumber=number;
                onIncomingCallStarted(context,number,callStartTime);
                Log.e("incoming call started", "incoming call started");

              //Incoming call
                if(savedNumber!=null){
                    Log.e("savedNumber ", "savedNumber " + savedNumber);
                    Log.e("in method","ringing");

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    }else
                        context.stopService(new Intent(context, NBI_Incoming_Service.class));
                }else {
                    Log.e("savedNumber null", "savedNumber null");
                }
                break;


            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming call.Nothing done on them
                if(lastState!=TelephonyManager.CALL_STATE_RINGING)
                {
                    // Off-hook reached from idle means a dialled call, so the call is marked
                    // outgoing and timed from this point.
                    isIncoming=false;
                    callStartTime=new Date();
                    onOutgoingCallStarted(context,savedNumber,callStartTime);

                  //Outgoing call
                    Log.e("in method","ofbbok");

                }
                break;


            // Worked cases: ringing then idle means lastState is ringing, so onMissedCall runs.
            // Ringing, off-hook, then idle leaves isIncoming true, so onIncomingCallEnded runs.
            // Idle, off-hook, then idle leaves isIncoming false, so onOutgoingCallEnded runs.
            case TelephonyManager.CALL_STATE_IDLE:
                Log.e("in method","idle");
                context.stopService(new Intent(context, NBI_Incoming_Service.class));
                //Went to idle->This is the end of call.(Either incoming or outgoing(s).
                if(lastState==TelephonyManager.CALL_STATE_RINGING)
                {
                    //Ring but no pickup->A miss
                    onMissedCall(context,savedNumber,callStartTime);
                    Log.e("in method","onMissedCall");
                }else if(isIncoming)
                {
                    onIncomingCallEnded(context,savedNumber,callStartTime,new Date());
                    Log.e("in method","onIncomingCallEnded");
                }
                else
                {
                    onOutgoingCallEnded(context,savedNumber,callStartTime,new Date());
                    Log.e("in method","onOutgoingCallEnded");

                }
                context.stopService(new Intent(context, NBI_Incoming_Service.class));
                break;
        }
        // Updated only after a real change, so the next broadcast is compared with this state.
        lastState=state;
    }
}

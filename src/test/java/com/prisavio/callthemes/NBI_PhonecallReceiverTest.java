/*
 * Checks NBI_PhonecallReceiver in two ways. Through real broadcasts, ringing should start the
 * call-screen service only when the service flag is on and a number is present, and boot should
 * start the service. By calling onReceive directly on a subclass that records its hooks, sequences
 * of phone-state intents should be told apart as missed calls, answered incoming calls and
 * outgoing calls. lastState is static, so setUp puts it back to idle before each test.
 */
package com.prisavio.callthemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NBI_PhonecallReceiverTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this reset, the state left by an earlier test would change how the first
        // broadcast here is read.
        NBI_PhonecallReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Builds a phone-state intent with the given state and number; the number may be null.
     * NBI_Incoming_ServiceTest reuses it.
     */
    static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /**
     * Drains the main looper so the receiver has run before anything is checked.
     */
    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void serviceFlag(boolean on) {
        // commit writes the flag before the broadcast is sent, so the receiver reads the new
        // value.
        app.getSharedPreferences("VideoPath", Context.MODE_PRIVATE).edit().putBoolean("service", on).commit();
    }

    @Test
    public void ringingWithNumberStartsTheCallScreenWhenTheServiceIsOn() {
        serviceFlag(true);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NBI_Incoming_Service.class.getName(), started.getComponent().getClassName());
        // The number is passed on to the service in the "incomingNumber" extra.
        assertEquals("5551234", started.getStringExtra("incomingNumber"));
    }

    @Test
    public void ringingStartsNothingWhenTheServiceIsOffOrTheNumberIsMissing() {
        // With the flag off nothing starts; with the flag on but no number, nothing starts either.
        serviceFlag(false);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        assertNull(shadowOf(app).getNextStartedService());

        serviceFlag(true);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsTheCallScreenService() {
        // This test sets no service flag, yet boot still starts the service.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(NBI_Incoming_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Records the hooks that the call-state machine calls. */
    static class RecordingReceiver extends NBI_PhonecallReceiver {
        /**
         * Hooks are recorded in the order they are called, with the number in each entry.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onIncomingCallStarted(Context ctx, String number, Date start) {
            calls.add("incoming started " + number);
        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
            calls.add("outgoing started " + number);
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            calls.add("incoming ended " + number);
        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
            calls.add("outgoing ended " + number);
        }

        @Override
        protected void onMissedCall(Context ctx, String number, Date start) {
            calls.add("missed " + number);
        }
    }

    /**
     * A fresh receiver is used for each sequence, but lastState is static and shared; every
     * sequence here ends idle, so the next one starts from idle.
     */
    List<String> run(Intent... intents) {
        RecordingReceiver receiver = new RecordingReceiver();
        for (Intent intent : intents) {
            receiver.onReceive(app, intent);
        }
        return receiver.calls;
    }

    @Test
    public void callStateMachineTellsMissedAnsweredAndOutgoingCallsApart() {
        String ringing = TelephonyManager.EXTRA_STATE_RINGING;
        String offhook = TelephonyManager.EXTRA_STATE_OFFHOOK;
        String idle = TelephonyManager.EXTRA_STATE_IDLE;
        // A repeated ringing intent reports the start only once, and going straight from ringing
        // to idle counts as missed.
        assertEquals(List.of("incoming started 111", "missed 111"),
                run(phoneState(ringing, "111"), phoneState(ringing, "111"), phoneState(idle, null)));
        // Ringing, then off-hook, then idle is an incoming call that was answered and then ended.
        assertEquals(List.of("incoming started 222", "incoming ended 222"),
                run(phoneState(ringing, "222"), phoneState(offhook, null), phoneState(idle, null)));
        // The outgoing number comes from the new-outgoing-call intent, because the phone-state
        // intents that follow carry no number.
        assertEquals(List.of("outgoing started 333", "outgoing ended 333"),
                run(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "333"),
                        phoneState(offhook, null), phoneState(idle, null)));
    }
}

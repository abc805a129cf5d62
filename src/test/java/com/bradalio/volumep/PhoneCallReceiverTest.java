/*
 * Feeds phone-state and outgoing-call intents straight into onReceive of a recording
 * PhoneCallReceiver, then compares the list of reported events for an answered incoming call, a
 * missed call and an outgoing call. JUnit makes a new test instance for each test, so each one
 * starts with a fresh recorder whose last state is idle.
 */
package com.bradalio.volumep;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallReceiverTest {

    /** Writes each reported event as "name number", with "timed" when the end follows the start. */
    static class Recorder extends PhoneCallReceiver {
        final List<String> events = new ArrayList<>();

        @Override
        protected void onIncomingCallReceived(Context ctx, String number, Date start) {
            events.add("received " + number);
        }

        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
            events.add("answered " + number);
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            // end.before(start) is false when the end is at or after the start, so "timed" marks a
            // correctly ordered pair of times.
            events.add("incoming ended " + number + (end.before(start) ? "" : " timed"));
        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
            events.add("outgoing started " + number);
        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
            events.add("outgoing ended " + number + (end.before(start) ? "" : " timed"));
        }

        @Override
        protected void onMissedCall(Context ctx, String number, Date start) {
            events.add("missed " + number);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    /**
     * Puts the number extra even when it is null. getStringExtra then returns null, and for
     * off-hook and idle the receiver reports the number it saved earlier instead.
     */
    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        recorder.onReceive(context, intent);
    }

    @Test
    public void incomingCallAnsweredThenEnded() {
        // The repeated RINGING equals lastState and is dropped, so there is one "received".
        // OFFHOOK after RINGING counts as answered, with the saved 555. IDLE after OFFHOOK, with
        // isIncoming set, ends the incoming call.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertEquals(List.of("received 555", "answered 555", "incoming ended 555 timed"), recorder.events);
    }

    @Test
    public void incomingCallNotAnsweredIsMissed() {
        // IDLE straight after RINGING is reported as a missed call, with the number kept from the
        // ringing intent.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertEquals(List.of("received 555", "missed 555"), recorder.events);
    }

    @Test
    public void outgoingCallStartedThenEnded() {
        // The outgoing-call intent only stores 777 and reports nothing. OFFHOOK from idle then
        // starts an outgoing call with that number, and IDLE ends it.
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "777");
        recorder.onReceive(context, outgoing);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertEquals(List.of("outgoing started 777", "outgoing ended 777 timed"), recorder.events);
    }
}

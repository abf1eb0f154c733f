package com.zendevan.module.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the verification code (4 to 6 digits) from the next incoming SMS and hands it to the
 * callback. One reader at a time: a new start replaces the one before; it stops after a code.
 */
public class SmsPresenter {
    /**
     * Four to six digits not touching other digits: "code 123456 now" gives 123456, while a run of
     * 7 digits gives no match at all.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{4,6})(?!\\d)");
    /**
     * The reader now registered, replaced under the class lock in start.
     */
    private static SmsPresenter running;
    private final Context context;
    private SmsCodeCallback callback;
    private BroadcastReceiver receiver;

    private SmsPresenter(Context context) {
        // Holds the application context, so the receiver keeps no caller activity alive.
        this.context = context.getApplicationContext();
    }

    public static SmsPresenter with(Context context) {
        return new SmsPresenter(context);
    }

    public SmsPresenter setCallback(SmsCodeCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        // The previous reader is stopped before this one registers, so one SMS never reaches two
        // readers.
        synchronized (SmsPresenter.class) {
            if (running != null) {
                running.stop();
            }
            running = this;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                StringBuilder body = new StringBuilder();
                // A long SMS arrives in parts, and joining them lets a code split across parts
                // still match. A null array leaves the body empty and finds nothing.
                for (int i = 0; messages != null && i < messages.length; i++) {
                    body.append(messages[i].getMessageBody());
                }
                Matcher matcher = CODE.matcher(body);
                // The callback is read at receive time. Without one the receiver stays registered
                // and keeps reading.
                if (matcher.find() && callback != null) {
                    callback.onSmsCode(matcher.group(1));
                    stop();
                }
            }
        };
        // SMS_RECEIVED is a system broadcast: it needs no exported flag.
        context.registerReceiver(receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    /**
     * receiver is nulled after unregistering, so a second stop does nothing.
     */
    private void stop() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException gone) {
                // its context already dropped it
            }
            receiver = null;
        }
    }
}

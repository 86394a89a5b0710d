// Stand-in for the Mob SMS SDK (cn.smssdk.SMSSDK), which no registry serves: no SMS is sent.
// getVerificationCode makes a random 4-6 digit code for the phone and keeps it (a test, standing
// in for the phone, reads it with getSentCode); submitVerificationCode completes only when the
// code matches the kept one, and then uses it up. Each result goes, on the main looper, to every
// registered EventHandler.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {

    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
    private static final HashMap<String, String> codes = new HashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    public static void getVerificationCode(String country, String phone) {
        int digits = 4 + random.nextInt(3);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        synchronized (codes) {
            codes.put(phone, code.toString());
        }
        deliver(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        boolean matches;
        synchronized (codes) {
            matches = code != null && code.equals(codes.get(phone));
            if (matches) {
                codes.remove(phone);
            }
        }
        if (matches) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("country", country);
            data.put("phone", phone);
            deliver(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
        } else {
            deliver(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                    new IllegalArgumentException("wrong verification code for " + phone));
        }
    }

    /** The code last sent to the phone and not yet used, or null. */
    public static String getSentCode(String phone) {
        synchronized (codes) {
            return codes.get(phone);
        }
    }

    private static void deliver(final int event, final int result, final Object data) {
        final Object[] targets = handlers.toArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Object handler : targets) {
                    ((EventHandler) handler).afterEvent(event, result, data);
                }
            }
        });
    }
}

// Stand-in for the billing library's processor (shrunk name c.a.a.a.a.c_2): no store here, so a
// purchase answers unpaid unless a test has called allowNextPurchase().
package c.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class c_2 {

    /** Purchase callbacks: d = purchased, b = error; a and c are never called here. */
    public interface c_3 {
        void a();

        void b(int errorCode, Throwable error);

        void c();

        void d(String productId, i details);
    }

    private static volatile boolean allowNext;

    /** The product of the last purchase asked for, for tests to read. */
    public static volatile String lastProductId;

    private final c_3 handler;

    public c_2(Context context, String licenseKey, c_3 handler) {
        this.handler = handler;
    }

    /** For tests only: the next E(...) succeeds. */
    public static void allowNextPurchase() {
        allowNext = true;
    }

    public void x() {
    }

    public void E(Activity activity, final String productId) {
        lastProductId = productId;
        final boolean paid = allowNext;
        allowNext = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    handler.d(productId, new i());
                } else {
                    handler.b(1, new Exception("not paid"));
                }
            }
        });
    }

    public boolean w(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

/*
 * An Application subclass that stores itself in onCreate and lazily creates one PLManager from the
 * application context, shared by every caller.
 */
package su.cyradex.libusagesample;

import android.app.Application;

import com.wellelia.paymentlibrary.PLManager;

/** Приложение; выдаёт единственный PLManager приложения (режим BlueLite) */
public class ServiceLocator extends Application {
    private static ServiceLocator instance;
    private static PLManager paylib;

    @Override
    public void onCreate() {
        super.onCreate();
        // getPaylibInstance reads this field, so it must not be called before onCreate has run.
        instance = this;
    }

    public static synchronized PLManager getPaylibInstance() {
        if (paylib == null) {
            paylib = new PLManager(instance.getApplicationContext(), true);
        }
        return paylib;
    }
}

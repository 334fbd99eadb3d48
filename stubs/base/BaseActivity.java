package base;

import android.app.Activity;

/**
 * Stand-in for the Flutter engine's host activity: a plain Activity that keeps the method-call
 * handler the app registers and passes it each call, as the engine passes the Dart UI's calls.
 */
public class BaseActivity extends Activity {
    private o0.l_2 handler;

    public void setMethodCallHandler(o0.l_2 handler) {
        this.handler = handler;
    }

    public void invokeMethod(K.Q_2 call, a0.l_2 result) {
        handler.d(call, result);
    }
}

package e0;

import android.content.Context;
import android.view.View;

/** Stand-in for the Flutter engine's view: a plain View. */
public class o_2 extends View {
    public o_2(Context context) {
        super(context);
    }
}

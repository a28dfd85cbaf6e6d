package co.ixdarix.assistant;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android gives the text toasts of an app that targets SDK 29 a view (its transient_notification
 * layout), which the app styles; Robolectric's makeText leaves the view out, so this adds it.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
        View view = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        // A frame of its own, as on Android: the app's tint must not reach the window's background.
        view.setBackground(view.getBackground().mutate());
        toast.setView(view);
        return toast;
    }
}

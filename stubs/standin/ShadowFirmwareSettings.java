/*
 * Stand-in for the box firmware's settings hook, as a Robolectric shadow of Settings.System.
 * The firmware answers Settings.System.getString(null, "getAmlogicSysProp.<name>") with a system
 * property; the real framework throws NullPointerException on the null resolver. Here such a name
 * answers the value stored in Settings.System under it; every other call is Robolectric's own.
 */
package standin;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Settings.System.class)
public class ShadowFirmwareSettings extends ShadowSettings.ShadowSystem {
    private static final String FIRMWARE_PREFIX = "getAmlogicSysProp.";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        if (resolver == null && name.startsWith(FIRMWARE_PREFIX)) {
            resolver = RuntimeEnvironment.getApplication().getContentResolver();
        }
        return reflector(SystemReflector.class).getString(resolver, name);
    }

    @ForType(Settings.System.class)
    interface SystemReflector {
        @Static
        @Direct
        String getString(ContentResolver resolver, String name);
    }
}

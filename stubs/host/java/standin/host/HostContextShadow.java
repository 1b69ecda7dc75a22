// Stand-in for the system's service calls of an app's Context: routes startService, stopService,
// bindService and unbindService to HostServices instead of Robolectric's recorder.
package standin.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class HostContextShadow extends ShadowContextImpl {

    @RealObject
    private Object realContext;

    private android.content.Context context() {
        return (android.content.Context) realContext;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return HostServices.start(context(), service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        return HostServices.stop(context(), service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return HostServices.bind(context(), service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        HostServices.unbind(conn);
    }
}

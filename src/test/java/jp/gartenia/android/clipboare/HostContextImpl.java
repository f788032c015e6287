package jp.gartenia.android.clipboare;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands each bind to AndroidHost first, so that the host tells it from a start and creates the
 * service that it binds, as Android does. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    static AndroidHost host;

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (host != null) {
            host.bind(intent, flags);
        }
        return super.bindService(intent, connection, flags);
    }
}

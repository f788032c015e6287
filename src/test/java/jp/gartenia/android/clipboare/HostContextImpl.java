/*
 * Robolectric shadow of ContextImpl that reports every bind and unbind to the static AndroidHost,
 * while keeping Robolectric's own behaviour by calling super.
 */
package jp.gartenia.android.clipboare;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands each bind and unbind to AndroidHost, so that the host tells a bind from a start, creates
 * the service that it binds and keeps it while it is bound, as Android does. Registered in
 * robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    /**
     * Set by each AndroidHost constructor; while it is null, binds go to Robolectric alone.
     */
    static AndroidHost host;

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (host != null) {
            // The host learns of the bind before super, so it knows the intent before it shows up
            // in the started queue.
            host.bind(intent, connection, flags);
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // super first, then the host forgets the connection; destruction waits for the next
        // settle.
        super.unbindService(connection);
        if (host != null) {
            host.unbind(connection);
        }
    }
}

// Stands in for Google Play services' GoogleCloudMessaging (not served by Maven here); only the
// scope name InstanceID tokens are asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}

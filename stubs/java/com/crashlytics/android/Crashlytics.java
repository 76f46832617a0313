// Stands in for Crashlytics, a crash-report service Maven does not serve here; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}

package com.draderix.eren1;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The application the tests run (robolectric.properties): the host creates the application anew
 * for each test in one JVM, while Picasso's singleton, which onCreate sets once, outlives it.
 */
public class TestErenHoldingApplication extends ErenHoldingApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

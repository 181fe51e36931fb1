/*
 * Keeps, in a static field, the application context reached from the context given to initialize.
 */
package com.alvolor.boilerplate.media;

import android.content.Context;

public class FileIconLoader {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}

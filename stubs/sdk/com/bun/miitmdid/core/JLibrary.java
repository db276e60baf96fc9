// Stand-in for the MSA MDID device-id SDK (not the real SDK): start-up entry, nothing to load here.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static void InitEntry(Context context) {
    }
}

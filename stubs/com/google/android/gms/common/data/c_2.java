// Stand-in for Play Services' obfuscated interface com.google.android.gms.common.data.c_2, which can't be had: empty, as a_2.java needs it.
package com.google.android.gms.common.data;

public interface c_2 {
}

/*
 * Declares a_2 and a set of nested interfaces that add no methods. Each one, and a_2 itself,
 * extends com.google.android.gms.common.data.c_2. b_2 nests its own b_3 and a_3, which are
 * separate types from the outer a_3.
 */
package com.google.android.gms.plus.a.b;

public interface a_2 extends com.google.android.gms.common.data.c_2 {
    interface g_2 extends com.google.android.gms.common.data.c_2 {
    }

    interface f_2 extends com.google.android.gms.common.data.c_2 {
    }

    interface e_2 extends com.google.android.gms.common.data.c_2 {
    }

    interface d_2 extends com.google.android.gms.common.data.c_2 {
    }

    interface c_2 extends com.google.android.gms.common.data.c_2 {
    }

    interface b_2 extends com.google.android.gms.common.data.c_2 {
        interface b_3 extends com.google.android.gms.common.data.c_2 {
        }

        interface a_3 extends com.google.android.gms.common.data.c_2 {
        }
    }

    interface a_3 extends com.google.android.gms.common.data.c_2 {
    }
}

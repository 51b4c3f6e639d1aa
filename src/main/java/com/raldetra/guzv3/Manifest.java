/*
 * Defines two permission names as string constants, so code can refer to them without retyping.
 */
package com.raldetra.guzv3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.raldetra.guzv3cn.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE="com.raldetra.guzv3cn.permission.JPUSH_MESSAGE";
    }
}

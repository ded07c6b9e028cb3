/*
 * Holds the app's custom permission names as string constants in a nested permission class, so
 * code can refer to them without repeating the literals.
 */
package com.bytedance.mpaas.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.draberen.smartisanstore.permission.C2D_MESSAGE";

    public static final String MESSAGE = "com.draberen.smartisanstore.push.permission.MESSAGE";

    public static final String MIPUSH_RECEIVE = "com.draberen.smartisanstore.permission.MIPUSH_RECEIVE";

    public static final String PROCESS_PUSH_MSG = "com.draberen.smartisanstore.permission.PROCESS_PUSH_MSG";
  }
}

package com.meizu.health;

/** Application permissions. */
public final class Manifest {

  /** Nested class for app permissions. */
  public static final class permission {

    /**
     * Both permission names are prefixed with the application id com.meizu.health.
     */
    public static final String C2D_MESSAGE = "com.meizu.health.permission.C2D_MESSAGE" ;

    public static final String MESSAGE = "com.meizu.health.push.permission.MESSAGE" ;

  }

}

package com.meizu.gslb;

/** Application resources. */
public final class R {

  /** Nested class for app string resources. */
  public static final class string {

    public static final int app_name = 0x7f060034 ;

  }

}

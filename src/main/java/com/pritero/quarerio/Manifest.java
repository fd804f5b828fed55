/*
 * Exposes the application's one custom permission name as a string constant.
 */
package com.pritero.quarerio;

public final class Manifest {
  public static final class permission {
    public static final String quarerio = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.pritero.quarerio";
  }
}

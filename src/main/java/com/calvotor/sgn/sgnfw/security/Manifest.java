/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.calvotor.sgn.sgnfw.security;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.co.calvotor.sgn.yumiko.permission.C2D_MESSAGE";
  }
}

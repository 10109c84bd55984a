/*
 * Declares one permission name as a string constant under a nested permission class.
 */
package com.calvotor.Kotodaman;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.calvotor.Kotodaman.permission.C2D_MESSAGE";
  }
}

/*
 * Removes one trailing slash, so "a/b/" becomes "a/b" and "a//" becomes "a/".
 */
package com.ixsadex.apollo.rest;

public class Util {

  public static String stripTrailingSlash(String s) {
    return s.replaceAll("/$", "");
  }
}

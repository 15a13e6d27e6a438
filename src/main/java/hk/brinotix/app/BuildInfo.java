/*
 * Compile-time constants for the app version, home site, share target and QA flag.
 */
package hk.brinotix.app;

final class BuildInfo {
  static final String VERSION = "1.0.25";
  /** The home site; the system property gsj.home points it elsewhere, as the tests and the start do. */
  static final String HOME = System.getProperty("gsj.home", "https://203.0.113.10/cantonese/");
  static final String SHARE_TARGET = "com.tencent.mm";
  static final boolean QA = false;
}

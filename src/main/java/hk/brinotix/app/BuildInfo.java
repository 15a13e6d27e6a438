/*
 * Compile-time constants for the app version, home site, share target and QA flag.
 */
package hk.brinotix.app;

final class BuildInfo {
  static final String VERSION = "1.0.25";
  static final String HOME = "https://203.0.113.10/cantonese/";
  static final String SHARE_TARGET = "com.tencent.mm";
  static final boolean QA = false;
}

/*
 * Accepts text of at most 4096 chars with no control characters except newline, carriage return
 * and tab, and with only correctly paired surrogates.
 */
package com.ixdalix.remote;

final class ClipboardText {
  static final int LIMIT=4096;
  static boolean valid(String value){if(value==null||value.length()>LIMIT)return false;for(int i=0;i<value.length();i++){char c=value.charAt(i);if((c<' '&&c!='\n'&&c!='\r'&&c!='\t')||c=='\u007f')return false;if(Character.isHighSurrogate(c)){if(++i>=value.length()||!Character.isLowSurrogate(value.charAt(i)))return false;}else if(Character.isLowSurrogate(c))return false;}return true;}
}

/*
 * Converts Android brightness settings to percentages and back, and builds the command line that
 * starts the backlight bridge process.
 */
package com.ixdalix.remote;

import java.util.Arrays;
import java.util.Locale;

final class BrightnessPolicy {
  /**
   * Accepts only a plain decimal or exponent string of at most 32 characters whose value lies in
   * 0..1; null, hex and non-numeric text return false.
   */
  static boolean unit(String value){try{if(value==null||value.length()>32||!value.matches("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?"))return false;double d=Double.parseDouble(value);return Double.isFinite(d)&&d>=0&&d<=1;}catch(Exception e){return false;}}
  /**
   * The float setting is used when it is a valid unit value; otherwise the 0..255 integer is
   * scaled, e.g. 128 gives 50.2, rounded to 50; results below 5 are raised to 5.
   */
  static int percent(String integerValue,String floatValue){double value;if(unit(floatValue)){value=Double.parseDouble(floatValue)*100;}else{int brightness;try{brightness=Integer.parseInt(integerValue);}catch(Exception e){throw new IllegalArgumentException("Нет стандартного параметра яркости");}if(brightness<0||brightness>255)throw new IllegalArgumentException("Неизвестный диапазон яркости");value=brightness*100.0/255;}return Math.max(5,(int)Math.round(value));}
  static String normalized(int percent){return String.format(Locale.ROOT,"%.4f",PanelControlPolicy.percent(percent,5)/100.0);}
  /**
   * Each path must be absolute, use only the allowed characters and contain no ".." segment before
   * the two are joined into the classpath.
   */
  static String classpath(String apkPath,String jarPath){for(String value:new String[]{apkPath,jarPath})if(value==null||!value.startsWith("/")||!value.matches("[A-Za-z0-9_./=~+\\-]+")||Arrays.asList(value.split("/")).contains(".."))throw new IllegalArgumentException("Некорректный путь компонента подсветки");return"CLASSPATH="+apkPath+":"+jarPath+" app_process / com.ixdalix.remote.XbhBacklightBridge";}
}

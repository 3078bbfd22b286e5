/*
 * Reads and sets screen brightness through a key/value settings backend, reading back each write
 * to confirm it and restoring the saved settings if any step fails. In integer mode only the
 * 0..255 setting is used and the float setting is skipped.
 */
package com.ixdalix.remote;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class BrightnessTransaction {
 interface Backend{String read(String key)throws Exception;void write(String key,String value)throws Exception;}
 private final Backend backend;private final boolean integer;
 BrightnessTransaction(Backend backend,boolean integer){this.backend=backend;this.integer=integer;}
 /**
  * In integer mode the float key is never read, so only screen_brightness decides the percentage.
  */
 int percent()throws Exception{return BrightnessPolicy.percent(backend.read("screen_brightness"),integer?null:backend.read("screen_brightness_float"));}
 /**
  * A float write also counts as confirmed when both strings are unit values less than 0.0001
  * apart, e.g. "0.5" read back as "0.50000".
  */
 private void write(String key,String value)throws Exception{backend.write(key,value);String actual=backend.read(key);boolean numeric=key.equals("screen_brightness_float")&&BrightnessPolicy.unit(actual)&&BrightnessPolicy.unit(value)&&Math.abs(Double.parseDouble(actual)-Double.parseDouble(value))<0.0001;if(!Objects.equals(actual,value)&&!numeric)throw new IOException("Android не подтвердил изменение яркости");}
 /**
  * Old values are saved before any write. Mode "0" is written first, and the float key is written
  * only if it held a unit value before. The final percentage must be within 1 of the request. On
  * failure each saved key is rewritten, and the original error is rethrown unless a restore also
  * failed.
  */
 void set(int requested)throws Exception{PanelControlPolicy.percent(requested,5);Map<String,String> old=new LinkedHashMap<>();List<String> keys=integer?List.of("screen_brightness_mode","screen_brightness"):List.of("screen_brightness_mode","screen_brightness","screen_brightness_float");for(String key:keys)old.put(key,backend.read(key));try{write("screen_brightness_mode","0");write("screen_brightness",Integer.toString(PanelControlPolicy.brightness(requested)));if(!integer&&BrightnessPolicy.unit(old.get("screen_brightness_float")))write("screen_brightness_float",BrightnessPolicy.normalized(requested));if(Math.abs(percent()-requested)>1)throw new IOException("Android не подтвердил яркость");}catch(Exception error){boolean restored=true;for(Map.Entry<String,String> value:old.entrySet())try{write(value.getKey(),value.getValue());}catch(Exception ignored){restored=false;}if(!restored)throw new IOException("Не удалось полностью восстановить яркость после отказа Android. Проверьте разрешение изменения системных настроек.",error);throw error;}}
}

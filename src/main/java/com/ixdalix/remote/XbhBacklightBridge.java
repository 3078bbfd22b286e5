/*
 * Command-line tool that reads and changes a panel's backlight through the vendor platform binder
 * service, reached by reflection. The constructor looks up the platform service, checks its
 * descriptor, and takes the picture interface from it. get prints value and mode, set changes the
 * value and restores the old state on failure, and probe drives the backlight low, then high, and
 * always restores it. Each result is one prefixed JSON line on standard output.
 */
package com.ixdalix.remote;

import android.os.IBinder;
import android.os.IInterface;

import org.json.JSONObject;

/**
 * Command-line bridge to the OEM picture service for reading, setting and probing the backlight.
 */
public final class XbhBacklightBridge {
 private static final String NAME="XbhMiddleware";
 private static final String AGENT_DESCRIPTOR="xbh.platform.aidl.IPlatformAidl";
 private static final String PICTURE_DESCRIPTOR="xbh.platform.aidl.IPictureAidl";
 /**
  * type is the picture interface class used for every reflective call on picture.
  */
 private final Class<?>type;private final Object picture;
 /**
  * Both binders are checked against their expected descriptors before use, so a different service
  * registered under the same name fails here rather than at a later call.
  */
 private XbhBacklightBridge()throws Exception{IBinder agent=(IBinder)Class.forName("android.os.ServiceManager").getDeclaredMethod("getService",String.class).invoke(null,NAME);if(agent==null||!AGENT_DESCRIPTOR.equals(agent.getInterfaceDescriptor()))throw new IllegalStateException("OEM backlight service unavailable");Class<?>stub=Class.forName("xbh.platform.aidl.IPlatformAidl$Stub");Object platform=stub.getMethod("asInterface",IBinder.class).invoke(null,agent);picture=Class.forName(AGENT_DESCRIPTOR).getMethod("getPicInterface").invoke(platform);type=Class.forName(PICTURE_DESCRIPTOR);if(picture==null||!PICTURE_DESCRIPTOR.equals(((IInterface)picture).asBinder().getInterfaceDescriptor()))throw new IllegalStateException("OEM picture interface unavailable");}
 /**
  * Readings outside 0..100 are rejected, so callers can treat every value as a percentage.
  */
 private int value()throws Exception{int value=(Integer)type.getMethod("getBacklight").invoke(picture);if(value<0||value>100)throw new IllegalStateException("Unsupported OEM brightness range");return value;}
 private int mode()throws Exception{return (Integer)type.getMethod("getBacklightMode").invoke(picture);}
 /**
  * Manual mode is switched on first, because the value may not hold otherwise; success needs both
  * calls to return true and a readback of the same value with the mode still custom. For example,
  * target 50 with mode still custom after setting passes only if getBacklight then returns 50.
  */
 private void set(int target)throws Exception{if(target<1||target>100)throw new IllegalArgumentException("Brightness must be 1..100");int custom=Class.forName("xbh.platform.aidl.annotation.BacklightMode").getField("CUSTOM").getInt(null);if(mode()!=custom&&!Boolean.TRUE.equals(type.getMethod("setBacklightMode",int.class).invoke(picture,custom)))throw new IllegalStateException("OEM rejected manual backlight mode");boolean changed=Boolean.TRUE.equals(type.getMethod("setBacklight",int.class).invoke(picture,target));if(!changed)throw new IllegalStateException("OEM rejected brightness");if(value()!=target||mode()!=custom)throw new IllegalStateException("OEM did not confirm brightness");}
 /**
  * The value is written before the mode, so a previous automatic mode takes over again last;
  * unlike set, 0 is allowed, since value() may have read it.
  */
 private void restore(int value,int mode)throws Exception{if(value<0||value>100)throw new IllegalArgumentException();if(!Boolean.TRUE.equals(type.getMethod("setBacklight",int.class).invoke(picture,value)))throw new IllegalStateException("Could not restore OEM brightness");if(mode()!=mode&&!Boolean.TRUE.equals(type.getMethod("setBacklightMode",int.class).invoke(picture,mode)))throw new IllegalStateException("Could not restore OEM brightness mode");}
 /**
  * Flushed at once so a reader parsing the prefixed lines gets each result as it is printed.
  */
 private void result(JSONObject value){System.out.println("D24_BACKLIGHT "+value);System.out.flush();}
 /**
  * set restores the earlier value and mode only on failure and then rethrows. probe uses finally
  * so the previous state is restored even when interrupted; its last line reports restored true
  * only when both readbacks match what was saved.
  */
 public static void main(String[] arguments)throws Exception{if(arguments.length<1||arguments.length>2)throw new IllegalArgumentException();XbhBacklightBridge bridge=new XbhBacklightBridge();String command=arguments[0];if(command.equals("get")&&arguments.length==1){bridge.result(new JSONObject().put("value",bridge.value()).put("mode",bridge.mode()));return;}else if(command.equals("set")&&arguments.length==2){int target=Integer.parseInt(arguments[1]);int previous=bridge.value(),previousMode=bridge.mode();try{bridge.set(target);}catch(Exception e){try{bridge.restore(previous,previousMode);}catch(Exception ignored){}throw e;}bridge.result(new JSONObject().put("value",bridge.value()).put("mode",bridge.mode()));return;}else if(!command.equals("probe")||arguments.length!=1)throw new IllegalArgumentException("Unknown action");int previous=bridge.value(),previousMode=bridge.mode();try{bridge.set(1);bridge.result(new JSONObject().put("phase","low").put("previous",previous).put("value",bridge.value()).put("mode",bridge.mode()));Thread.sleep(5000);bridge.set(99);bridge.result(new JSONObject().put("phase","high").put("value",bridge.value()).put("mode",bridge.mode()));Thread.sleep(10000);}finally{bridge.restore(previous,previousMode);bridge.result(new JSONObject().put("phase","restored").put("value",bridge.value()).put("mode",bridge.mode()).put("restored",bridge.value()==previous&&bridge.mode()==previousMode));}}
}

/*
 * Keeps a local ADB-over-TLS endpoint ready for AdbWire once the device has been provisioned: it
 * learns the port of the device's own wireless debugging service and gives AdbWire that port and a
 * TLS context built from a kept key. The port comes from two sources, the system
 * wireless-debugging status broadcast and DNS-SD discovery of the TLS connect service type.
 * Discovered services are resolved one at a time and accepted only when their host is an address
 * of this device. A five-second tick keeps discovery running, waits for a Wi-Fi network and
 * switches wireless debugging on through secure settings. Listener callbacks, the tick and
 * resolving are all funneled onto one worker thread, and the persisted enable and key-approval
 * flags gate the tick, the port and the discovery callbacks.
 */
package com.ixdalix.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Singleton reached through get; the constructor registers the instance with AdbWire, so the first
 * get call makes it AdbWire's endpoint source.
 */
final class WirelessAdb implements AdbWire.EndpointProvider{
 /**
  * Matching strips the trailing dot from both this type and the reported one, so a found type
  * matches with or without it.
  */
 private static final String TYPE="_adb-tls-connect._tcp.";
 /**
  * queue, queued, resolving, discovering and attemptedNetwork are touched on the single worker
  * thread (stop clears them there too); port, service and detail are volatile because port() and
  * status() read them from other threads. queued holds names that are waiting, being resolved or
  * already resolved, which stops duplicates.
  */
 private static WirelessAdb instance;private final AdbTlsIdentity identity=new AdbTlsIdentity();private final Context context;private final SharedPreferences prefs;private final NsdManager nsd;private final ConnectivityManager connectivity;private final String restriction;private final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor();private final Queue<NsdServiceInfo>queue=new ArrayDeque<>();private final Set<String>queued=new HashSet<>();private ScheduledFuture<?>periodic;private volatile int port;private volatile String service="",detail="";private boolean started,receiverRegistered,resolving,discovering;private String attemptedNetwork="";
 /**
  * The extras are read here but applied on the worker, where started is checked again so a
  * broadcast delivered after stop changes nothing. Status 4 with a port in 1..65535 sets the port
  * with an empty service name, status 5 clears it, and any other status is ignored.
  */
 private final BroadcastReceiver portReceiver=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){if("com.android.server.adb.WIRELESS_DEBUG_STATUS".equals(intent.getAction())&&enabled()){int adbPort=intent.getIntExtra("adb_port",-1),status=intent.getIntExtra("status",-1);worker.execute(()->{if(!started)return;if(status==4&&adbPort>0&&adbPort<=65_535)setPort(adbPort,"");else if(status==5){port=0;service="";}});}}};
 /**
  * A found service is queued only while started and enabled, with fewer than 32 waiting, and when
  * its name is new to queued. Losing the service that supplied the current port clears it, so
  * port() throws until a new one arrives.
  */
 private final NsdManager.DiscoveryListener discovery=new NsdManager.DiscoveryListener(){@Override public void onStartDiscoveryFailed(String type,int error){worker.execute(()->discovering=false);}@Override public void onStopDiscoveryFailed(String type,int error){worker.execute(()->discovering=false);}@Override public void onDiscoveryStarted(String type){}@Override public void onDiscoveryStopped(String type){worker.execute(()->discovering=false);}@Override public void onServiceFound(NsdServiceInfo found){worker.execute(()->{if(started&&enabled()&&queue.size()<32&&found.getServiceType().replaceAll("\\.$","").equals(TYPE.substring(0,TYPE.length()-1))&&queued.add(found.getServiceName())){queue.add(found);resolveNext();}});}@Override public void onServiceLost(NsdServiceInfo lost){worker.execute(()->{queued.remove(lost.getServiceName());if(service.equals(lost.getServiceName())){port=0;service="";}});}};
 /**
  * A profile with wirelessAdb.enabled false, or a profile that fails to load, sets a restriction;
  * the autonomous flag is then committed as false synchronously, so enabled() is false from here
  * on and enable() throws the restriction text.
  */
 private WirelessAdb(Context c){context=c.getApplicationContext();prefs=context.getSharedPreferences("remote-system-access",Context.MODE_PRIVATE);nsd=c.getSystemService(NsdManager.class);connectivity=c.getSystemService(ConnectivityManager.class);String found="";try{JSONObject wireless=HardwareProfiles.load(c).source.optJSONObject("wirelessAdb");if(wireless!=null&&!wireless.optBoolean("enabled",true))found=wireless.optString("reason","Этот способ системного доступа недоступен на данной прошивке.");}catch(Exception e){found="Не удалось проверить профиль совместимости системного доступа.";}restriction=found;if(!restriction.isEmpty())prefs.edit().putBoolean("autonomous",false).commit();AdbWire.setEndpointProvider(this);}
 /**
  * Synchronized so only one instance is built; later calls ignore their context.
  */
 static synchronized WirelessAdb get(Context context){if(instance==null)instance=new WirelessAdb(context);return instance;}
 /**
  * Approval counts only with identity version 2, so an approval stored under any other version
  * reads as unapproved and approveIdentity will run again.
  */
 private boolean enabled(){return prefs.getBoolean("autonomous",false);} private boolean approved(){return prefs.getBoolean("tlsApproved",false)&&prefs.getInt("tlsIdentityVersion",0)==2;} private boolean granted(){return context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS")==android.content.pm.PackageManager.PERMISSION_GRANTED;}
 /**
  * Calling start again is a no-op. Only senders holding MANAGE_DEBUGGING can deliver the status
  * broadcast. The tick runs at once, then five seconds after each run ends.
  */
 synchronized void start(){if(started)return;started=true;if(!receiverRegistered){IntentFilter filter=new IntentFilter("com.android.server.adb.WIRELESS_DEBUG_STATUS");if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)context.registerReceiver(portReceiver,filter,"android.permission.MANAGE_DEBUGGING",null,Context.RECEIVER_EXPORTED);else context.registerReceiver(portReceiver,filter,"android.permission.MANAGE_DEBUGGING",null);receiverRegistered=true;}periodic=worker.scheduleWithFixedDelay(this::tick,0,5,TimeUnit.SECONDS);}
 /**
  * Discovery is stopped on the worker, so the stop is queued behind any tick already scheduled.
  * Waiting and resolved names are forgotten, so a restarted discovery resolves them again.
  */
 synchronized void stop(){started=false;if(periodic!=null)periodic.cancel(false);periodic=null;if(receiverRegistered){context.unregisterReceiver(portReceiver);receiverRegistered=false;}worker.execute(()->{if(discovering){try{nsd.stopServiceDiscovery(discovery);}catch(Exception ignored){}}discovering=false;queue.clear();queued.clear();});}
 /**
  * Checks run restriction first, then permission, then the persisted flag; after start,
  * attemptedNetwork is cleared so this tick may switch wireless debugging on again even on a
  * network already tried.
  */
 void enable()throws IOException{if(!restriction.isEmpty())throw new IOException(restriction);if(!granted())throw new IOException("Для автономного системного доступа нужна однократная подготовка устройства администратором через USB.");if(!prefs.edit().putBoolean("autonomous",true).commit())throw new IOException("Не удалось сохранить подготовку системного доступа");start();worker.execute(()->{attemptedNetwork="";tick();});}
 /**
  * AdbWire's authorization output must show uid 2000 or 0; otherwise nothing is stored. After
  * storing, the tick is rerun with attemptedNetwork cleared so setup continues at once.
  */
 void approveIdentity()throws Exception{if(!enabled()||approved())return;String result=AdbWire.authorizeIdentity(identity);if(!result.contains("uid=2000")&&!result.contains("uid=0"))throw new IOException("ADB не подтвердил право системной оболочки");if(!prefs.edit().putBoolean("tlsApproved",true).putInt("tlsIdentityVersion",2).commit())throw new IOException("Не удалось сохранить разрешение ключа ADB");worker.execute(()->{attemptedNetwork="";tick();});}
 /**
  * Returns 0 rather than throwing while the agent is off or its key is unapproved; once both hold,
  * an unknown port is an error.
  */
 @Override public int port()throws IOException{if(!enabled()||!approved())return 0;if(port<=0)throw new IOException("ADB: ожидаем запуск защищённого системного канала по Wi-Fi.");return port;}
 @Override public SSLContext tlsContext()throws IOException{try{return identity.context();}catch(Exception e){throw new IOException("ADB: не удалось подготовить защищённый ключ агента",e);}}
 /**
  * state follows the first failing check in order: restriction, off, permission, approval, then
  * ready when a port is known, else waiting.
  */
 JSONObject status()throws Exception{return new JSONObject().put("enabled",enabled()).put("provisioned",granted()).put("keyApproved",approved()).put("discovered",port>0).put("port",port).put("detail",detail).put("blockedReason",restriction).put("discovering",discovering).put("state",!restriction.isEmpty()?"unsupported":!enabled()?"off":!granted()?"permission":!approved()?"approval":port>0?"ready":"waiting");}
 /**
  * Discovery is marked running before the call and unmarked if it throws, so the next tick
  * retries. The first network with a Wi-Fi transport is used; without one the port is cleared. The
  * setting is written only when it reads 0 and this network differs from attemptedNetwork, so each
  * network gets one attempt until enable or approveIdentity clears it. Any failure only updates
  * detail with the exception's class name.
  */
 private void tick(){if(!started||!enabled())return;try{if(!granted()){detail="Нужно восстановить разовое системное разрешение агента.";return;}if(!discovering){discovering=true;try{nsd.discoverServices(TYPE,NsdManager.PROTOCOL_DNS_SD,discovery);}catch(Exception e){discovering=false;throw e;}}Network selected=null;for(Network network:connectivity.getAllNetworks()){NetworkCapabilities capabilities=connectivity.getNetworkCapabilities(network);if(capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){selected=network;break;}}if(selected==null){port=0;service="";detail="Ожидаем подключение к подготовленной сети Wi-Fi.";return;}boolean securePossible=approved();if(!securePossible){detail="Подтвердите новый ключ агента при первичной подготовке.";return;}if(Settings.Global.getInt(context.getContentResolver(),"adb_wifi_enabled",0)==0&&!selected.toString().equals(attemptedNetwork)){if(!Settings.Global.putInt(context.getContentResolver(),"adb_wifi_enabled",1))throw new IOException("Не удалось включить защищённый системный канал");attemptedNetwork=selected.toString();}detail=approved()?(port>0?"Защищённый системный канал обнаружен.":"Ожидаем защищённый системный канал."):"Подтвердите новый ключ агента при первичной подготовке.";}catch(Exception e){detail="Не удалось включить автономный системный доступ: "+e.getClass().getSimpleName();}}
 /**
  * Diagnostics run only when the port value actually changes and the key is approved; a failed
  * diagnose is ignored, and the follow-up check runs on the worker one second later.
  */
 private void setPort(int value,String name){boolean changed=port!=value;service=name;port=value;if(changed&&approved()){try{PlatformAccess.diagnose();}catch(Exception ignored){}worker.schedule(()->AccessDiagnostics.get(context).check(),1,TimeUnit.SECONDS);}}
 /**
  * True for a loopback address or one assigned to any local interface; if listing interfaces
  * fails, only the matches found before the failure count.
  */
 private static boolean local(InetAddress address){if(address==null)return false;if(address.isLoopbackAddress())return true;try{for(NetworkInterface iface:Collections.list(NetworkInterface.getNetworkInterfaces()))for(InetAddress candidate:Collections.list(iface.getInetAddresses()))if(address.equals(candidate))return true;}catch(Exception ignored){}return false;}
 /**
  * One resolve runs at a time. A failed name leaves queued, so it can be found again. A resolved
  * name stays queued until it is lost or discovery stops.
  */
 private void resolveNext(){if(resolving||queue.isEmpty())return;resolving=true;NsdServiceInfo next=queue.remove();try{nsd.resolveService(next,new NsdManager.ResolveListener(){@Override public void onResolveFailed(NsdServiceInfo info,int error){worker.execute(()->{queued.remove(next.getServiceName());resolving=false;resolveNext();});}@Override public void onServiceResolved(NsdServiceInfo info){worker.execute(()->{if(started&&local(info.getHost())&&info.getPort()>0&&info.getPort()<=65_535)setPort(info.getPort(),info.getServiceName());resolving=false;resolveNext();});}});}catch(Exception e){queued.remove(next.getServiceName());resolving=false;resolveNext();}}
}

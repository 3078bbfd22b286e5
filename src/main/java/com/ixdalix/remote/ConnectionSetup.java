/*
 * Validates the agent's server address, key pin and saved-password flag, and builds a user hint
 * that names whichever of them are still missing.
 */
package com.ixdalix.remote;

import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class ConnectionSetup {
 /**
  * Accepts only wss URLs with path /agent and a host name that is not dotted digits and has no
  * colon, with no user info, query or fragment; a parse error returns false.
  */
 static boolean validUrl(String value){try{URI uri=new URI(value);String host=uri.getHost();return"wss".equals(uri.getScheme())&&host!=null&&!host.matches("[0-9.]+")&&!host.contains(":")&&uri.getUserInfo()==null&&uri.getQuery()==null&&uri.getFragment()==null&&"/agent".equals(uri.getPath())&&(uri.getPort()==-1||uri.getPort()>0&&uri.getPort()<=65535);}catch(Exception error){return false;}}
 /**
  * The pin must decode to exactly 32 bytes and re-encode to the same text, which rejects
  * non-canonical trailing bits.
  */
 static boolean validPin(String value){if(value==null||!value.matches("sha256/[A-Za-z0-9+/]{43}="))return false;try{byte[] bytes=Base64.getDecoder().decode(value.substring(7));return bytes.length==32&&Base64.getEncoder().encodeToString(bytes).equals(value.substring(7));}catch(IllegalArgumentException error){return false;}}
 /**
  * An empty pin counts as acceptable; only a null or malformed pin blocks readiness.
  */
 static boolean ready(String url,String pin,boolean token){return validUrl(url)&&pin!=null&&(pin.isEmpty()||validPin(pin))&&token;}
 static String hint(String url,String pin,boolean token){List<String> missing=new ArrayList<>();if(!validUrl(url))missing.add("адрес сервера");if(pin==null||!pin.isEmpty()&&!validPin(pin))missing.add("корректный ключ сервера или оставьте поле пустым");if(!token)missing.add("постоянный пароль");return missing.isEmpty()?"Агент подключается к серверу автоматически.":"Для автоматического подключения укажите: "+String.join(", ",missing)+". Затем сохраните настройки.";}
}

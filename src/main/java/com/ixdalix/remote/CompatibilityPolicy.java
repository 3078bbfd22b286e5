package com.ixdalix.remote;

import java.io.IOException;

final class CompatibilityPolicy {
  /**
   * "samsung-android" is treated as the generic scheme. When the agent is neither an update nor
   * holding sleep control, the generic one is always used.
   */
  static String initial(boolean updated,boolean active,String adapter){if(adapter.equals("samsung-android"))adapter="android-generic";return!updated&&!active?"android-generic":adapter;}
  /**
   * Checks run in order, so a stale selection is reported before any busy state.
   */
  static void change(String expected,String current,boolean install,boolean activating,boolean standbyChanges,boolean alwaysOn)throws IOException{if(!current.equals(expected))throw new IOException("Схема уже изменилась. Откройте раздел заново и повторите выбор.");if(install)throw new IOException("Дождитесь завершения установки или перезагрузки устройства.");if(activating)throw new IOException("Сначала подтвердите или отмените изменение масштаба.");if(standbyChanges&&alwaysOn)throw new IOException("Перед сменой этой схемы отключите «Держать экран включённым» в разделе «Экран и звук». Это восстановит прежние таймеры сна.");}
}

package com.ixdalix.remote;

import java.io.IOException;

final class CompatibilityPolicy {
  /**
   * "samsung-android" is treated as the generic scheme. When the scheme is neither installed nor
   * active, the generic one is always used.
   */
  static String initial(boolean installed,boolean active,String adapter){if(adapter.equals("samsung-android"))adapter="android-generic";return!installed&&!active?"android-generic":adapter;}
  /**
   * Checks run in order, so a stale selection is reported before any busy state.
   */
  static void change(String requested,String selected,boolean install,boolean activating,boolean keepAwake,boolean alwaysOn)throws IOException{if(!selected.equals(requested))throw new IOException("Схема уже изменилась. Откройте раздел заново и повторите выбор.");if(install)throw new IOException("Дождитесь завершения установки или перезагрузки устройства.");if(activating)throw new IOException("Сначала подтвердите или отмените изменение масштаба.");if(keepAwake&&alwaysOn)throw new IOException("Перед сменой этой схемы отключите «Держать экран включённым» в разделе «Экран и звук». Это восстановит прежние таймеры сна.");}
}

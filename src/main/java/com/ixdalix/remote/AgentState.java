/*
 * Process-wide agent status lives in static volatile fields, so threads see the latest connection,
 * session, frame geometry and video settings without locking; each field is published on its own,
 * so no set of fields is read together atomically.
 */
package com.ixdalix.remote;

final class AgentState {
    static volatile boolean running;
    static volatile String connection = "Остановлено";
    static volatile String session = "";
    static volatile String lastError = "";
    static volatile boolean sessionActive;
    static volatile boolean updatesRequested;
    static volatile int frameWidth;
    static volatile int frameHeight;
    static volatile int physicalWidth;
    static volatile int physicalHeight;
    static volatile int displayRotation;
    static volatile int frameRotation;
    // Текущая конфигурация видеопотока.
    static volatile String videoCodec = "jpeg";
    static volatile int videoFps = 1;
    static volatile int videoBitrate;
    static volatile int videoLevel = 1;
    static volatile String platformAccess = "Не проверено";
}

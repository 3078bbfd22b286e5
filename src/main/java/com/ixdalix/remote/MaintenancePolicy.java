package com.ixdalix.remote;

final class MaintenancePolicy {
    /**
     * Maintenance holds only within the boot in which it was turned on. Two unreadable counts (-1)
     * compare equal, so without a boot counter the mode lasts until deviceBootCompleted() ends it.
     */
    static boolean active(boolean flag, int storedBoot, int currentBoot) {
        return flag && storedBoot == currentBoot;
    }
}

/*
 * Abstract holder whose nested OsInfo reports the OS release, its code name and whether the device
 * is rooted.
 */
package device.os;

/**
 * Device facts; OsData is the value type of its OsInfo.
 */
public abstract class DeviceData {

    public abstract static class OsInfo {

        public abstract String osRelease();

        public abstract String osCodeName();

        public abstract boolean isRooted();
    }
}

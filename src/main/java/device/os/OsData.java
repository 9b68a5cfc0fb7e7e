/*
 * Immutable value that holds an OS release string, a code name and a rooted flag, exposed through
 * the accessors of DeviceData.OsInfo. Equality and hashing use all three fields, and equality is
 * checked against any OsInfo through its accessors.
 */
package device.os;

import java.util.Objects;

final class OsData extends DeviceData.OsInfo {

    private final String osRelease;
    private final String osCodeName;
    private final boolean isRooted;

    OsData(String osRelease, String osCodeName, boolean isRooted) {
        // A null string throws NullPointerException with a message that names the field, so the
        // accessors and equals never see a null field.
        Objects.requireNonNull(osRelease, "Null osRelease");
        this.osRelease = osRelease;
        Objects.requireNonNull(osCodeName, "Null osCodeName");
        this.osCodeName = osCodeName;
        this.isRooted = isRooted;
    }

    @Override
    public boolean isRooted() {
        return isRooted;
    }

    @Override
    public String osCodeName() {
        return osCodeName;
    }

    @Override
    public String osRelease() {
        return osRelease;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any OsInfo implementation with the same three values counts as equal, not only another
        // OsData.
        if (o instanceof DeviceData.OsInfo) {
            DeviceData.OsInfo that = (DeviceData.OsInfo) o;
            return osRelease.equals(that.osRelease())
                    && osCodeName.equals(that.osCodeName())
                    && isRooted == that.isRooted();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the multiplier 1000003; the flag adds 1231 for true and
        // 1237 for false, the same values Boolean.hashCode uses.
        return ((osRelease.hashCode() ^ 1000003) * 1000003 ^ osCodeName.hashCode()) * 1000003 ^ (isRooted ? 1231 : 1237);
    }

    @Override
    public String toString() {
        return new StringBuilder("OsData{osRelease=").append(osRelease).append(", osCodeName=").append(osCodeName)
                .append(", isRooted=").append(isRooted).append("}").toString();
    }
}

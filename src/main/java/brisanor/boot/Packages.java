package brisanor.boot;

import java.util.Arrays;

/**
 * The Java packages of the player that the boot runs on, as the boot service reads them: each
 * package name, in name order, as 4 upper-case hex digits (the low 16 bits of its hash code).
 */
final class Packages {

    private final String f_Packages;

    Packages() {
        final Package[] packages = Package.getPackages();
        final String[] names = new String[packages.length];
        for (int i = 0; i < packages.length; i++) {
            names[i] = packages[i].getName();
        }
        Arrays.sort(names);
        final StringBuffer buf = new StringBuffer(names.length * 4);
        for (int i = 0; i < names.length; i++) {
            final String hex = Integer.toHexString(0x10000 | (names[i].hashCode() & 0xFFFF));
            buf.append(hex.substring(1).toUpperCase());
        }
        f_Packages = buf.toString();
    }

    public String toString() {
        return f_Packages;
    }
}

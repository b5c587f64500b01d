/*
 * Answers which platform this build targets: the static method always returns the fixed string
 * "neoforge".
 */
package architectury_inject_matthiesenlib_common_c017ea9a137e4c088f323bb21a3a867f_c76d889b32f3f72b22ac1c141756df8011a19cc88e2572c41795ef620c5e0923matthiesenlibcommon1120devjar;

public final class PlatformMethods {
    public static java.lang.String getCurrentTarget() {
        return "neoforge";
    }
}

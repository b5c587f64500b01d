/*
 * Supplies the fixed platform target string "neoforge" from one static method, with no state.
 */
package architectury_inject_CobbleEffortVR_common_e031862a10e04e469ac1c7972520b5b9_9ca806a9e5a33270c368a0080aab408a58ef32d5fe1b952fa0a113f63eb100cacobbleeffortvrcommon10devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() { return "neoforge"; }
}

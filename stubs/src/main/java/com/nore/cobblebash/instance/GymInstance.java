// Stand-in for CobbleBash (not available here): only the members this project calls.
package com.nore.cobblebash.instance;

public class GymInstance {
    public String getGymType() { return ""; }
}

// Stand-in for Wildfire's Female Gender Mod (not available here): only the members this project calls.
package com.wildfire.main;

public enum Gender { FEMALE, MALE }

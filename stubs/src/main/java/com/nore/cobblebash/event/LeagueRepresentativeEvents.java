// Stand-in for CobbleBash (not available here): only the members this project calls.
package com.nore.cobblebash.event;

public class LeagueRepresentativeEvents {
}

// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common;

import fr.harmex.cobbledollars.common.api.bank.Bank;

public final class CobbleDollars {
    public static final CobbleDollars INSTANCE = new CobbleDollars();

    private final BankConfig bankConfig = new BankConfig();

    private CobbleDollars() {}

    public BankConfig getBankConfig() { return bankConfig; }

    public static final class BankConfig {
        public Bank getBank() { return new Bank(); }
    }
}

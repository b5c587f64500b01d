// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.client.config;

import fr.harmex.cobbledollars.common.api.bank.Bank;
import fr.harmex.cobbledollars.common.world.item.trading.CobbleDollarsShopHolder;

public final class ClientShopConfig {
    public static final ClientShopConfig INSTANCE = new ClientShopConfig();

    private ClientShopConfig() {}

    public CobbleDollarsShopHolder.BankRef getBankRef() { return new Bank(); }
}

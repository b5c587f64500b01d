// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.client.gui.screen;

import fr.harmex.cobbledollars.common.api.bank.Bank;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BankScreen extends Screen {
    public BankScreen() {
        super(Component.literal("Bank"));
    }

    public Bank getBank() { return new Bank(); }
}

package com.garlania.example;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import syvinia.minecraft.mod.cobbleeffortvr.neoforge.CobbleEffortVRNeoForge;

/**
 * Does the host's part for the mods, as NeoForge and single player would: loads them through their
 * {@code @Mod} classes, posts the load events, starts the integrated server, logs in the operator
 * {@code Dev} with a small party, then runs the commands read from standard input, one a line, each
 * followed by one second (20 ticks) of game time.
 */
public final class ExampleHost {
    /** The mods this host loads: id and entry class. */
    static final List<Class<?>> MODS = List.of(CobbleEffortVRNeoForge.class);

    private static ExampleHost running;

    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private IntegratedServer server;
    private ServerPlayer player;

    private ExampleHost() {}

    /** Loads the mods and starts the server once per process; later calls return the same host. */
    public static synchronized ExampleHost start() {
        if (running == null) {
            ExampleHost host = new ExampleHost();
            host.loadMods();
            host.startServer();
            running = host;
        }
        return running;
    }

    public IntegratedServer server() { return server; }

    public ServerPlayer player() { return player; }

    private void loadMods() {
        FMLEnvironment.dist = Dist.CLIENT;
        for (Class<?> mod : MODS) construct(mod);
        postToMod(new RegisterPayloadHandlersEvent());
        FMLCommonSetupEvent setup = postToMod(new FMLCommonSetupEvent());
        setup.runEnqueuedWork();
    }

    private void construct(Class<?> mod) {
        try {
            mod.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + mod.getName(), e);
        }
    }

    private <E extends Event & IModBusEvent> E postToMod(E event) { return modBus.post(event); }

    private void startServer() {
        server = new IntegratedServer();
        Minecraft.getInstance().setSingleplayerServer(server);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.INTEGRATED, new net.minecraft.commands.CommandBuildContext() {}));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = logIn("Dev");
    }

    /** Logs in an operator with a party of three, and joins the client to it. */
    private ServerPlayer logIn(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel overworld = server.overworld();
        ServerPlayer joined = new ServerPlayer(server, overworld, profile);
        server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(joined);
        Minecraft.getInstance().player = new LocalPlayer(new ClientLevel(Level.OVERWORLD), profile);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(joined);
        for (String species : List.of("Bulbasaur", "Charmander", "Squirtle")) {
            Species entry = new Species(ResourceLocation.fromNamespaceAndPath("cobblemon", species.toLowerCase()), species);
            PokemonSpecies.INSTANCE.register(entry);
            Pokemon pokemon = new Pokemon();
            pokemon.setSpecies(entry);
            pokemon.setLevel(5);
            party.add(pokemon);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        return joined;
    }

    /** Runs one command line as Dev, then one second of game time; returns what was printed. */
    public String run(String command) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new Tee(out, captured), true, StandardCharsets.UTF_8));
        try {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            tick(20);
        } finally {
            System.out.flush();
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** Runs the game for the given number of ticks: server, levels, players, then the client. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            for (ServerLevel level : server.getAllLevels()) {
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            }
            for (ServerPlayer online : List.copyOf(server.getPlayerList().getPlayers())) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(online));
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(online));
            }
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = start();
        System.out.println("Loaded " + MODS.size() + " mod(s); " + host.player.getGameProfile().getName()
                + " joined. Type commands, one a line; 'stop' ends.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            System.out.println("> " + line);
            host.run(line);
        }
    }

    /** Writes to two streams at once. */
    private static final class Tee extends OutputStream {
        private final OutputStream first;
        private final OutputStream second;

        Tee(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int b) throws java.io.IOException {
            first.write(b);
            second.write(b);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws java.io.IOException {
            first.write(bytes, offset, length);
            second.write(bytes, offset, length);
        }

        @Override
        public void flush() throws java.io.IOException {
            first.flush();
            second.flush();
        }
    }
}

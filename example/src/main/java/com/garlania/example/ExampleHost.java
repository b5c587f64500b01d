package com.garlania.example;

import com.barto.cobblemonminigames.registry.ModItems;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.api.mark.Mark;
import com.cobblemon.mod.common.api.mark.Marks;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.garlania.civ.CIVCoreMod;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nbp.cobblemon_smartphone.registry.CobblemonSmartphoneItems;
import com.necro.raid.dens.common.client.ClientRaidRegistry;
import com.necro.raid.dens.common.data.raid.RaidBoss;
import com.necro.raid.dens.common.data.raid.RaidTier;
import com.necro.raid.dens.common.data.raid.RaidType;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.data.DataGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.arcadia.arc_quest.api.event.registry.ArcQuestRegistrationEvent;

import snownee.jade.ClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import syvinia.minecraft.mod.cobbleeffortvr.neoforge.CobbleEffortVRNeoForge;

/**
 * Does the host's part for the mods, as NeoForge and single player would: loads them through their
 * {@code @Mod} classes, registers their event subscribers, posts the load events, starts the
 * integrated server, logs in the operator {@code Dev} with a small party, then runs the commands
 * read from standard input, one a line, each followed by one second (20 ticks) of game time. With
 * {@code --data DIR} it runs the mods' data generation into DIR instead.
 */
public final class ExampleHost {
    /** The mods this host loads, by their entry classes. */
    static final List<Class<?>> MODS = List.of(CobbleEffortVRNeoForge.class, CIVCoreMod.class);

    /**
     * Items of the other mods this game has installed (Cobblemon and the mods around it) that the
     * loaded mods name and no item holder of theirs registers, and Minecraft's own that they name
     * only by id, listed in installed_items.txt.
     */
    static final List<String> INSTALLED_ITEMS = installed("/installed_items.txt");

    /**
     * The other mods this game has installed beside the two it loads (their stand-ins are their code
     * here) that the loaded mods ask the mod list for: the smartphone apps' mods.
     */
    static final List<String> INSTALLED_MODS = List.of("mine_chat", "xaeroworldmap", "explorerscompass", "naturescompass",
            "cobblenav", "pokemon_ultra_space");

    /** The HUD layers of the installed mods that the loaded mods listen for, in the order they are drawn. */
    static final List<ResourceLocation> GUI_LAYERS = List.of(ResourceLocation.fromNamespaceAndPath("arc_quest", "quest_markers"));

    /** A frame drawn right after a tick, one tick of real time after the last frame. */
    private static final DeltaTracker FRAME_TIME = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return 0.0F; }

        @Override
        public float getRealtimeDeltaTicks() { return 1.0F; }
    };

    private static ExampleHost running;

    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final List<ModContainer> containers = new ArrayList<>();
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
    private EntityRenderersEvent.RegisterRenderers renderers;
    private final ClientRegistration jade = new ClientRegistration();
    private final Map<PackType, List<RepositorySource>> packSources = new EnumMap<>(PackType.class);
    private IntegratedServer server;
    private ServerPlayer player;
    /** The client's copy of each entity of Dev's level, by that entity. */
    private final Map<Entity, Entity> copies = new IdentityHashMap<>();
    /** The client's copy of each block entity of Dev's level, by that block entity. */
    private final Map<BlockEntity, BlockEntity> blockEntityCopies = new IdentityHashMap<>();
    /** Whether the client's level is new and its chunks are not yet loaded there. */
    private boolean chunksUnsent;

    private ExampleHost() {}

    /** Loads the mods and starts the server once per process; later calls return the same host. */
    public static synchronized ExampleHost start() {
        if (running == null) {
            ExampleHost host = new ExampleHost();
            host.loadMods();
            host.setUp();
            host.loadJadePlugins();
            host.startServer();
            running = host;
        }
        return running;
    }

    public IntegratedServer server() { return server; }

    public ServerPlayer player() { return player; }

    /** The attributes each living entity type was given at load. */
    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes() { return attributes; }

    /** The entity renderers the client registered at load. */
    public EntityRenderersEvent.RegisterRenderers renderers() { return renderers; }

    /** What the mods' Jade plugins registered on the client. */
    public ClientRegistration jade() { return jade; }

    /** Declares every mod first, the installed ones too, constructs each loaded one and registers its event subscribers, then fills the registries. */
    private void loadMods() {
        FMLEnvironment.dist = Dist.CLIENT;
        for (String mod : INSTALLED_MODS) ModList.get().add(new ModContainer(mod, codeSource(Cobblemon.class)));
        for (Class<?> mod : MODS) {
            ModContainer container = new ModContainer(mod.getAnnotation(Mod.class).value(), codeSource(mod));
            containers.add(container);
            ModList.get().add(container);
        }
        for (int i = 0; i < MODS.size(); i++) {
            construct(MODS.get(i), containers.get(i));
            registerSubscribers(containers.get(i));
        }
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        for (Registry<?> registry : registries) {
            RegisterEvent event = new RegisterEvent(registry);
            if (registry == BuiltInRegistries.ITEM) {
                for (String id : INSTALLED_ITEMS) {
                    event.register(Registries.ITEM, ResourceLocation.parse(id), () -> new Item(new Item.Properties()));
                }
                // The item holders of Cobblemon, Cobblemon Minigames and the smartphone, made now, register their items.
                CobblemonItems.POKE_BALL.asItem();
                ModItems.INSTANCE.getARCADE_COIN_CASE();
                CobblemonSmartphoneItems.INSTANCE.getRED_SMARTPHONE();
            }
            if (registry == BuiltInRegistries.ENTITY_TYPE) {
                // Cobblemon's own entity types: its Pokémon and its NPCs.
                event.register(Registries.ENTITY_TYPE, cobblemon("pokemon"), () -> EntityType.Builder.<PokemonEntity>of(
                        (type, level) -> new PokemonEntity(level, new Pokemon(), type), MobCategory.MISC).build("pokemon"));
                event.register(Registries.ENTITY_TYPE, cobblemon("npc"), () -> EntityType.Builder.<NPCEntity>of(
                        (type, level) -> new NPCEntity(level), MobCategory.MISC).build("npc"));
            }
            modBus.post(event);
        }
    }

    /** What NeoForge posts once the registries are filled, up to the client's setup. */
    private void setUp() {
        modBus.post(new ModifyDefaultComponentsEvent());
        for (PackType type : PackType.values()) packSources.put(type, modBus.post(new AddPackFindersEvent(type)).getSources());
        modBus.post(new EntityAttributeCreationEvent(attributes));
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) modBus.post(new ModConfigEvent.Loading(config));
        }
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        modBus.post(new ArcQuestRegistrationEvent.Quest());
        modBus.post(new ArcQuestRegistrationEvent.Guide());
        modBus.post(new ArcQuestRegistrationEvent.Npc());
        modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        renderers = new EntityRenderersEvent.RegisterRenderers();
        // Cobblemon's renderers of its own entities, registered as the installed mod does; they draw nothing here.
        renderers.registerEntityRenderer(entityType(cobblemon("pokemon")), PokemonRenderer::new);
        renderers.registerEntityRenderer(entityType(cobblemon("npc")), context -> new EntityRenderer<NPCEntity>(context) {
            @Override
            public ResourceLocation getTextureLocation(NPCEntity npc) { return npc.getResourceIdentifier(); }
        });
        modBus.post(renderers);
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        renderers.getRenderers().forEach((type, provider) -> dispatcher.renderers.put(type, provider.create(new EntityRendererProvider.Context())));
        findPacks(PackType.CLIENT_RESOURCES);
    }

    private static ResourceLocation cobblemon(String path) { return ResourceLocation.fromNamespaceAndPath("cobblemon", path); }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> entityType(ResourceLocation id) { return (EntityType<T>) BuiltInRegistries.ENTITY_TYPE.get(id); }

    /** The packs that the mods' pack finders find now, as the game's pack repository finds them at each (re)load. */
    public List<Pack> findPacks(PackType type) {
        List<Pack> packs = new ArrayList<>();
        for (RepositorySource source : packSources.get(type)) source.loadPacks(packs::add);
        return packs;
    }

    /** Jade's part: each {@code @WailaPlugin} class of the loaded mods, constructed and registered on the client. */
    private void loadJadePlugins() {
        for (ModContainer container : containers) {
            for (Class<?> type : classes(container)) {
                if (!type.isAnnotationPresent(WailaPlugin.class)) continue;
                try {
                    ((IWailaPlugin) type.getConstructor().newInstance()).registerClient(jade);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct Jade plugin " + type.getName(), e);
                }
            }
        }
    }

    private static Path codeSource(Class<?> mod) {
        try {
            return Path.of(mod.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the mod's constructor with what it asks for: the mod bus, its container, the side. */
    private void construct(Class<?> mod, ModContainer container) {
        Constructor<?> constructor = mod.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            arguments[i] = type == IEventBus.class ? modBus : type == ModContainer.class ? container : FMLEnvironment.dist;
        }
        try {
            constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + mod.getName(), e);
        }
    }

    /**
     * Each {@code @EventBusSubscriber} class of the mod, on this side: its static
     * {@code @SubscribeEvent} methods listen on the bus their event belongs to.
     */
    private void registerSubscribers(ModContainer container) {
        for (Class<?> type : classes(container)) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !subscriber.modid().equals(container.getModId())
                    || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || !Modifier.isStatic(method.getModifiers())) continue;
                listen(method, subscribe);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends Event> void listen(Method method, SubscribeEvent subscribe) {
        Class<E> event = (Class<E>) method.getParameterTypes()[0];
        IEventBus bus = IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS;
        method.setAccessible(true);
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), event, e -> {
            try {
                method.invoke(null, e);
            } catch (InvocationTargetException ex) {
                throw ex.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** The names of the files in a folder or jar, relative to it. */
    private static List<String> entries(Path root) {
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(f -> root.relativize(f).toString().replace('\\', '/')).forEach(names::add);
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(JarEntry::getName).forEach(names::add);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list " + root, e);
        }
        return names;
    }

    /** The mod's classes that load, mixins left out. */
    private static List<Class<?>> classes(ModContainer container) {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : entries(container.findResource(""))) {
            if (!name.endsWith(".class") || name.contains("/mixin/")) continue;
            try {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                        ExampleHost.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                // a class this side can't load is not one of its subscribers or plugins
            }
        }
        return classes;
    }

    private void startServer() {
        loadCobblemonData();
        installRaidBosses();
        findPacks(PackType.SERVER_DATA);
        Path world = FMLPaths.GAMEDIR.get().resolve("saves").resolve("World");
        try {
            Files.createDirectories(world);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the world folder " + world, e);
        }
        server = new IntegratedServer(world);
        // The other mods' advancements that the loaded mods name, as the data reload loads them.
        installed("/installed_advancements.txt").forEach(id -> server.getAdvancements().add(new AdvancementHolder(ResourceLocation.parse(id))));
        ServerLifecycleHooks.setCurrentServer(server);
        Minecraft.getInstance().setSingleplayerServer(server);
        for (ResourceLocation dimension : dataFiles("dimension")) {
            server.createLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        }
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.INTEGRATED, new net.minecraft.commands.CommandBuildContext() {}));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = logIn("Dev");
    }

    /** What the mods' data brings in a folder: each data/NAMESPACE/FOLDER/NAME.json in their jars, by id. */
    private List<ResourceLocation> dataFiles(String folder) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (ModContainer container : containers) {
            for (String name : entries(container.findResource(""))) {
                String[] parts = name.split("/");
                if (parts.length == 4 && parts[0].equals("data") && parts[2].equals(folder) && parts[3].endsWith(".json")) {
                    ids.add(ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5)));
                }
            }
        }
        return ids;
    }

    /**
     * Cobblemon's data, as the data reload loads it: the species (with their types) and moves that
     * the loaded mods name, listed in installed_species.txt and installed_moves.txt, the starter
     * categories of its config, listed in installed_starters.txt, and the NPC classes and marks in
     * the mods' data/NAMESPACE/npcs and marks folders.
     */
    private void loadCobblemonData() {
        installed("/installed_species.txt").forEach(line -> {
            String[] parts = line.split(" ");
            String name = parts[0];
            PokemonSpecies.INSTANCE.register(new Species(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    Character.toUpperCase(name.charAt(0)) + name.substring(1),
                    new FormData(ElementalTypes.get(parts[1]), parts.length > 2 ? ElementalTypes.get(parts[2]) : null)));
        });
        installed("/installed_moves.txt").forEach(name -> Moves.register(new MoveTemplate(name, null, null, 0, 0, 0)));
        installed("/installed_starters.txt").forEach(line -> {
            String[] parts = line.split(" ");
            Cobblemon.INSTANCE.getStarterHandler().addCategory(parts[0],
                    Arrays.stream(parts, 1, parts.length).map(PokemonSpecies.INSTANCE::getByName).toList());
        });
        dataFiles("npcs").forEach(id -> NPCClasses.register(new NPCClass(id)));
        dataFiles("marks").forEach(id -> Marks.register(id, new Mark()));
    }

    /**
     * Cobblemon Raid Dens' bosses listed in installed_raid_bosses.txt (id, species, type and tier),
     * as the mod loads them and syncs them to the client.
     */
    private static void installRaidBosses() {
        installed("/installed_raid_bosses.txt").forEach(line -> {
            String[] parts = line.split(" ");
            ClientRaidRegistry.register(ResourceLocation.parse(parts[0]), new RaidBoss(RaidType.valueOf(parts[2].toUpperCase(Locale.ROOT)),
                    new RaidTier(parts[3]), PokemonSpecies.INSTANCE.getByName(parts[1])));
        });
    }

    private static List<String> installed(String resource) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ExampleHost.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            return in.lines().filter(line -> !line.isBlank() && !line.startsWith("#")).toList();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    /**
     * Logs in an operator with a party of three, and joins the client to it: the client's level is
     * one of the player's dimension, holding the client's player, and follows each change of dimension.
     */
    private ServerPlayer logIn(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel overworld = server.overworld();
        ServerPlayer joined = new ServerPlayer(server, overworld, profile);
        server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(joined);
        ClientLevel level = new ClientLevel(overworld.dimension());
        Minecraft.getInstance().player = new LocalPlayer(level, profile);
        enterClientLevel(level, joined);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.PlayerChangedDimensionEvent.class, event -> {
            if (event.getEntity() == joined) enterClientLevel(new ClientLevel(event.getTo()), joined);
        });
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(joined);
        for (String species : List.of("bulbasaur", "charmander", "squirtle")) {
            Pokemon pokemon = new Pokemon();
            pokemon.setSpecies(PokemonSpecies.INSTANCE.getByName(species));
            pokemon.setLevel(5);
            party.add(pokemon);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        return joined;
    }

    /**
     * The client's new level holds its player and a copy of each entity and block entity of the
     * player's level; the chunks of the level it leaves that hold a block entity are unloaded.
     */
    private void enterClientLevel(ClientLevel level, ServerPlayer joined) {
        ClientLevel left = Minecraft.getInstance().level;
        if (left != null) chunksWithBlockEntities(left).forEach(chunk -> NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(left, chunk)));
        Minecraft.getInstance().level = level;
        level.addFreshEntity(Minecraft.getInstance().player);
        trackEntities(joined);
        chunksUnsent = true;
    }

    /** The chunks of the level that hold a block entity. */
    private static List<LevelChunk> chunksWithBlockEntities(ClientLevel level) {
        return level.blockEntities().keySet().stream().map(ChunkPos::new).distinct().map(pos -> level.getChunk(pos.x, pos.z)).toList();
    }

    /**
     * What the server sends the client of its player's level, as in single player: a new entity
     * spawns a copy there (made through its type, with its network id, UUID, position, rotation and
     * synched data), the copies then take their entity's position, rotation and changed data, and a
     * copy goes once its entity has left. The client's player is where the server's is. Likewise a
     * new block entity gets a copy of its kind with the data clients are sent of it, and a copy goes
     * once its block entity has.
     */
    private void trackEntities(ServerPlayer joined) {
        ClientLevel level = Minecraft.getInstance().level;
        Map<Entity, Entity> tracked = new IdentityHashMap<>();
        for (Entity entity : joined.serverLevel().getAllEntities()) {
            if (entity == joined) continue;
            Entity copy = copies.get(entity);
            boolean spawned = copy == null;
            if (spawned) {
                copy = entity.getType() == null ? null : entity.getType().create(level);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
            }
            copy.getEntityData().assignValues(spawned ? entity.getEntityData().getNonDefaultValues() : entity.getEntityData().packDirty());
            copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            if (spawned) level.addFreshEntity(copy);
            tracked.put(entity, copy);
        }
        copies.forEach((entity, copy) -> {
            if (!tracked.containsKey(entity)) copy.discard();
        });
        copies.clear();
        copies.putAll(tracked);
        Minecraft.getInstance().player.setPos(joined.position());
        Map<BlockEntity, BlockEntity> sent = new IdentityHashMap<>();
        for (BlockEntity blockEntity : joined.serverLevel().blockEntities().values()) {
            BlockEntity copy = blockEntityCopies.get(blockEntity);
            if (copy == null) {
                copy = copyOf(blockEntity, level);
                level.setBlockEntity(copy);
            }
            sent.put(blockEntity, copy);
        }
        blockEntityCopies.forEach((blockEntity, copy) -> {
            if (!sent.containsKey(blockEntity)) level.blockEntities().remove(copy.getBlockPos(), copy);
        });
        blockEntityCopies.clear();
        blockEntityCopies.putAll(sent);
    }

    /** A client's copy of the block entity: one of its kind, at its place, reading the data clients are sent of it. */
    private static BlockEntity copyOf(BlockEntity blockEntity, ClientLevel level) {
        try {
            BlockEntity copy = blockEntity.getClass().getConstructor(BlockPos.class, BlockState.class)
                    .newInstance(blockEntity.getBlockPos(), blockEntity.getBlockState());
            copy.handleUpdateTag(blockEntity.getUpdateTag(level.registryAccess()), level.registryAccess());
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy block entity " + blockEntity.getClass().getName(), e);
        }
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

    /** Runs the game for the given number of ticks: server, levels, players, then the client and its frame. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            for (ServerLevel level : server.getAllLevels()) {
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            }
            for (ServerPlayer online : List.copyOf(server.getPlayerList().getPlayers())) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(online));
                online.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(online));
            }
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            trackEntities(player);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            if (chunksUnsent) {
                // The chunks come after the client's first tick in its new level, as the server sends them after the change.
                chunksUnsent = false;
                ClientLevel level = Minecraft.getInstance().level;
                chunksWithBlockEntities(level).forEach(chunk -> NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk)));
            }
            drawFrame();
        }
    }

    /**
     * The frame the client draws after its tick (nothing is drawn here): the level's entities while
     * in a world, the HUD with its layers unless its Pre is cancelled, then the open screen.
     */
    private static void drawFrame() {
        Minecraft minecraft = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(FRAME_TIME));
        if (minecraft.level != null) renderEntities(minecraft);
        GuiGraphics graphics = new GuiGraphics();
        if (minecraft.level != null && !NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, FRAME_TIME)).isCanceled()) {
            for (ResourceLocation layer : GUI_LAYERS) NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, FRAME_TIME));
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            float partialTick = FRAME_TIME.getGameTimeDeltaPartialTick(false);
            screen.render(graphics, 0, 0, partialTick);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, partialTick));
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(FRAME_TIME));
    }

    /**
     * The level renderer's part: each entity but the client's player that its renderer would show
     * from the player's eyes; a living one only unless its RenderLivingEvent.Pre is cancelled, and
     * followed by its Post.
     */
    private static void renderEntities(Minecraft minecraft) {
        Vec3 camera = minecraft.player.getEyePosition();
        float partialTick = FRAME_TIME.getGameTimeDeltaPartialTick(false);
        Frustum frustum = new Frustum();
        PoseStack poseStack = new PoseStack();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            EntityRenderer<? super Entity> renderer = minecraft.getEntityRenderDispatcher().getRenderer(entity);
            if (entity == minecraft.player || renderer == null || !renderer.shouldRender(entity, frustum, camera.x, camera.y, camera.z)) continue;
            LivingEntity living = entity instanceof LivingEntity l ? l : null;
            if (living != null && NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(living)).isCanceled()) continue;
            // Full brightness: the level has no light here.
            renderer.render(entity, entity.getYRot(), partialTick, poseStack, minecraft.renderBuffers().bufferSource(), 0xF000F0);
            if (living != null) NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(living));
        }
    }

    /**
     * NeoForge's data run: the mods load, then the data providers they add write under the folder;
     * the client's (assets) and the server's (data), or only the one asked for.
     */
    public static void runData(Path folder, boolean client, boolean server) {
        ExampleHost host = new ExampleHost();
        host.loadMods();
        DataGenerator generator = new DataGenerator(folder);
        HolderLookup.Provider lookup = new HolderLookup.Provider() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
                return (HolderLookup.RegistryLookup<T>) BuiltInRegistries.REGISTRY.get(key.location());
            }
        };
        host.modBus.post(new GatherDataEvent(generator, CompletableFuture.completedFuture(lookup), client, server));
        generator.run();
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("--data")) {
            List<String> sides = Arrays.asList(args).subList(2, args.length);
            boolean all = sides.isEmpty();
            runData(Path.of(args[1]), all || sides.contains("--client"), all || sides.contains("--server"));
            return;
        }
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
        // Dev leaves, as when quitting single player.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(host.player));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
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

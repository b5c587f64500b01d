package com.garlania.civ.item;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Item that appends or removes the clicked block position in a shared text file in the game
 * directory. The file's first three lines are the SITTING, STANDING and WANDERING headers, in that
 * order.
 */
public class NpcPoseCoordinateRecorderItem extends Item {
    private static final String FILE_NAME = "NPC坐标记录点.txt";
    private static final String SITTING = "坐姿";
    private static final String STANDING = "站姿";
    private static final String WANDERING = "游荡";

    private final String pose;

    /**
     * pose must be SITTING, STANDING or WANDERING, or poseLineIndex throws when the item is used.
     */
    public NpcPoseCoordinateRecorderItem(Properties properties, String pose) {
        super(properties);
        this.pose = pose;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(getDescriptionId(stack) + ".description"));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only a server-side player writes the file. The client side and a null player just return
        // SUCCESS.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }

        BlockPos position = context.getClickedPos();
        Path file = FMLPaths.GAMEDIR.get().resolve(FILE_NAME);

        try {
            List<String> lines = readLines(file);
            String coordinate = formatCoordinate(position);
            int poseLine = poseLineIndex(lines, pose);

            // Sneaking removes the position. A plain click appends it, so clicking the same block
            // twice records it twice.
            if (player.isShiftKeyDown()) {
                boolean removed = removeCoordinate(lines, poseLine, coordinate);
                writeLines(file, lines);

                player.displayClientMessage(Component.translatable(
                        removed ? "message.incandescentveritycore.npc_pose_coordinate.removed"
                                : "message.incandescentveritycore.npc_pose_coordinate.not_found",
                        pose,
                        coordinate
                ), true);
            } else {
                // Coordinates are appended right after the "header:" with no separator, e.g.
                // "...:{1,64,-3}{5,70,2}".
                lines.set(poseLine, lines.get(poseLine) + coordinate);
                writeLines(file, lines);

                player.displayClientMessage(Component.translatable(
                        "message.incandescentveritycore.npc_pose_coordinate.marked",
                        pose,
                        coordinate
                ), true);
            }
        } catch (IOException exception) {
            player.displayClientMessage(
                    Component.translatable("message.incandescentveritycore.npc_pose_coordinate.failed"),
                    true
            );
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Always returns exactly three header lines. A missing file yields three empty headers. Lines
     * past the third are dropped and are lost on the next write.
     */
    private static List<String> readLines(Path file) throws IOException {
        if (!Files.exists(file)) {
            return new ArrayList<>(List.of(
                    SITTING + ":",
                    STANDING + ":",
                    WANDERING + ":"
            ));
        }

        List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
        while (lines.size() < 3) {
            // Pads a short file using the header for the next missing index. A one-line file gains
            // the STANDING and WANDERING headers.
            lines.add(List.of(SITTING + ":", STANDING + ":", WANDERING + ":").get(lines.size()));
        }

        lines.set(0, ensurePrefix(lines.get(0), SITTING));
        lines.set(1, ensurePrefix(lines.get(1), STANDING));
        lines.set(2, ensurePrefix(lines.get(2), WANDERING));

        return lines.subList(0, 3);
    }

    private static String ensurePrefix(String line, String pose) {
        // A line with the wrong header is reset to an empty header, and its coordinates are
        // discarded.
        return line.startsWith(pose + ":") ? line : pose + ":";
    }

    private static int poseLineIndex(List<String> lines, String pose) {
        return switch (pose) {
            case SITTING -> 0;
            case STANDING -> 1;
            case WANDERING -> 2;
            default -> throw new IllegalStateException("Unknown NPC pose: " + pose);
        };
    }

    private static String formatCoordinate(BlockPos position) {
        // ROOT keeps plain ASCII digits and '-' in any locale. For example (1, 64, -3) becomes
        // "{1,64,-3}".
        return String.format(Locale.ROOT, "{%d,%d,%d}", position.getX(), position.getY(), position.getZ());
    }

    private static boolean removeCoordinate(List<String> lines, int lineIndex, String coordinate) {
        String line = lines.get(lineIndex);
        // Removes every occurrence, so duplicates go in one sneak-click. The braces stop "{1,2,3}"
        // from matching inside "{11,2,3}".
        String updated = line.replace(coordinate, "");
        lines.set(lineIndex, updated);
        return !line.equals(updated);
    }

    private static void writeLines(Path file, List<String> lines) throws IOException {
        Files.write(file, lines, StandardCharsets.UTF_8);
    }
}

/*
 * Reads a bundled markdown manuscript from the classpath and turns it into ArcQuest guides during
 * a guide registration event. register calls parseManuscript, which walks the lines as a small
 * state machine that fills GuideDraft and PageDraft objects, and finishGuide checks each draft
 * before it is kept. Each kept draft then passes through GuideBuilder and GuidePageBuilder:
 * parseKeyTokens turns {{key:...}} tokens into keybind components, resolveIcon picks an item icon,
 * and CIVGuideCatalog maps the category and group paths. Registered ids collect in a static set
 * that registeredIds hands out as a copy, and a malformed manuscript stops parsing with an
 * IllegalStateException.
 */
package com.garlania.civ.guide;

import com.garlania.civ.CIVCoreMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.api.event.registry.ArcQuestRegistrationEvent;
import org.arcadia.arc_quest.guide.api.GuideDefinition;
import org.arcadia.arc_quest.guide.api.GuideText;
import org.arcadia.arc_quest.guide.builder.GuideBuilder;
import org.arcadia.arc_quest.guide.builder.GuidePageBuilder;

/**
 * Loads gameplay guides from markdown manuscript and registers them into ArcQuest.
 */
public final class CIVGameplayGuides {
    /**
     * Absolute classpath path, resolved from the root by Class.getResourceAsStream in readLines,
     * and also quoted in error and log messages.
     */
    private static final String MANUSCRIPT = "/assets/incandescentveritycore/guide/gameplay_guides.md";
    /**
     * Every metadata pattern is applied with Matcher.matches, so a directive must fill the whole
     * line with no leading text. The category colour after # must be six hex digits but is not
     * captured; only the path in group 1 is used.
     */
    private static final Pattern CATEGORY_META = Pattern.compile("<!--\\s*category:\\s*([^|]+?)\\s*\\|\\s*#[0-9a-fA-F]{6}\\s*-->");
    /**
     * Only group 1, the group path, is read; the text after the pipe must be present but is
     * ignored.
     */
    private static final Pattern GROUP_META = Pattern.compile("<!--\\s*group:\\s*([^|]+?)\\s*\\|\\s*(.+?)\\s*-->");
    /**
     * Exactly three hashes followed by whitespace. A page heading such as '#### 1. Intro' does not
     * match, because its fourth # is not whitespace, so guide and page headings never collide.
     */
    private static final Pattern GUIDE_HEADING = Pattern.compile("^###\\s+(.+?)\\s*$");
    /**
     * Group 1 becomes the guide id path under the incandescentveritycore namespace and group 2 the
     * icon item id, e.g. '<!-- guide: first_steps | minecraft:compass -->'.
     */
    private static final Pattern GUIDE_META = Pattern.compile("<!--\\s*guide:\\s*([^|]+?)\\s*\\|\\s*(.+?)\\s*-->");
    /**
     * Case-insensitive, so True and TRUE also match; Boolean.parseBoolean is case-insensitive as
     * well.
     */
    private static final Pattern POPUP_META = Pattern.compile("<!--\\s*popup:\\s*(true|false)\\s*-->", Pattern.CASE_INSENSITIVE);
    /**
     * The leading number is required but thrown away, so pages keep their order in the file rather
     * than their numeric order.
     */
    private static final Pattern PAGE_HEADING = Pattern.compile("^####\\s+\\d+\\s*\\.\\s*(.+?)\\s*$");
    /**
     * Width and height accept digits only, so a line with a negative or decimal size does not
     * match and is dropped like any other unknown comment.
     */
    private static final Pattern MEDIA_META = Pattern.compile("<!--\\s*media:\\s*([^|]+?)\\s*\\|\\s*(\\d+)\\s*\\|\\s*(\\d+)\\s*-->");
    /**
     * Matches {{key:mapping|label}}; group 1 is the key mapping name rendered as a keybind, and
     * group 2 is matched but not used.
     */
    private static final Pattern KEY_TOKEN = Pattern.compile("\\{\\{key:([^|}]+)\\|([^}]+)}}");
    /**
     * Keeps insertion order and is never cleared, so it holds every id added by any call to
     * register.
     */
    private static final Set<ResourceLocation> REGISTERED_IDS = new LinkedHashSet<>();

    private CIVGameplayGuides() {
    }

    /**
     * The whole manuscript is parsed before anything is registered, so a structural error stops
     * every guide. A guide whose id is already in the Mega Showdown or basic-control id sets is
     * skipped without advancing sortOrder, so registered guides get 0, 10, 20 and so on with no
     * gaps.
     */
    public static void register(ArcQuestRegistrationEvent.Guide event) {
        List<GuideDraft> drafts = parseManuscript();
        int sortOrder = 0;
        for (GuideDraft draft : drafts) {
            ResourceLocation guideId = guideId(draft.idPath());
            if (CIVMegaShowdownGuides.GUIDE_IDS.contains(guideId) || CIVBasicControlGuides.GUIDE_IDS.contains(guideId)) {
                continue;
            }
            // Title and summary go through parseKeyTokens so key tokens render as keybind
            // components; the summary's '>' lines are joined with newlines first.
            GuideBuilder builder = GuideBuilder.create(guideId)
                    .category(CIVGuideCatalog.category(draft.categoryPath()))
                    .title(GuideText.component(parseKeyTokens(draft.title())))
                    .summary(GuideText.component(parseKeyTokens(String.join("\n", draft.summaryLines()))))
                    .icon(resolveIcon(draft.iconId(), guideId))
                    .renderLargeIconOnIntro()
                    .sortOrder(sortOrder);
            // Drafts default to true, so the popup is requested unless the manuscript says '<!--
            // popup: false -->'.
            if (draft.unlockPopup()) {
                builder.unlockPopup();
            }
            for (PageDraft page : draft.pages()) {
                // Each page description is the page title in aqua, a blank line, then the body
                // with blank lines trimmed from both ends; e.g. title 'Basics' with body lines ''
                // and 'Hi' gives Basics, a blank line, then Hi.
                MutableComponent description = Component.empty()
                        .append(Component.literal(page.title()).withStyle(ChatFormatting.AQUA))
                        .append("\n\n")
                        .append(parseKeyTokens(trimBlankLines(page.lines())));
                GuidePageBuilder pageBuilder = GuidePageBuilder.create().description(description);
                // A page without a media directive gets no image; otherwise the parsed texture and
                // size are passed through unchanged.
                if (page.media() == null) {
                    pageBuilder.none();
                } else {
                    pageBuilder.image(page.media().texture(), page.media().width(), page.media().height());
                }
                builder.page(pageBuilder);
            }
            GuideDefinition guide = builder.build();
            ArcQuestAPI.registerGuide(guide);
            // The group is assigned through the event after registration, using the id the built
            // definition reports.
            event.assignGuideToGroup(guide.getId(), CIVGuideCatalog.groupId(draft.groupPath()));
            REGISTERED_IDS.add(guide.getId());
            sortOrder += 10;
        }
        // The count is the size of the accumulated set, so it includes ids from any earlier call,
        // not only this pass.
        CIVCoreMod.LOGGER.info("[ArcQuest] Registered {} gameplay guides from {}", REGISTERED_IDS.size(), MANUSCRIPT);
    }

    /**
     * ResourceLocation.fromNamespaceAndPath rejects characters not allowed in a resource path, so
     * an invalid id path in the manuscript fails here.
     */
    public static ResourceLocation guideId(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    /**
     * Returns an unmodifiable snapshot; guides registered later do not appear in a set that was
     * already returned.
     */
    public static Set<ResourceLocation> registeredIds() {
        return Set.copyOf(REGISTERED_IDS);
    }

    /**
     * Walks the lines once, tracking the current category, group, guide and page. Each line is
     * tested against the patterns in a fixed order and the first match wins, so a recognised
     * directive never also lands in page text.
     */
    private static List<GuideDraft> parseManuscript() {
        List<String> lines = readLines();
        List<GuideDraft> guides = new ArrayList<>();
        String categoryPath = null;
        String groupPath = null;
        GuideDraft currentGuide = null;
        PageDraft currentPage = null;
        for (String line : lines) {
            Matcher categoryMatcher = CATEGORY_META.matcher(line);
            // A new category closes the open guide and clears the group, so each category needs
            // its own group line before its next guide.
            if (categoryMatcher.matches()) {
                finishGuide(guides, currentGuide);
                currentGuide = null;
                currentPage = null;
                categoryPath = categoryMatcher.group(1).trim();
                groupPath = null;
                continue;
            }
            Matcher groupMatcher = GROUP_META.matcher(line);
            // A group line closes the open guide but keeps the category, so several groups can
            // share one category.
            if (groupMatcher.matches()) {
                finishGuide(guides, currentGuide);
                currentGuide = null;
                currentPage = null;
                groupPath = groupMatcher.group(1).trim();
                continue;
            }
            Matcher guideMatcher = GUIDE_HEADING.matcher(line);
            if (guideMatcher.matches()) {
                finishGuide(guides, currentGuide);
                // Both paths must be set at this point; e.g. a '### Title' line directly after a
                // category line, with no group line between them, throws.
                if (categoryPath == null || groupPath == null) {
                    throw malformed("Guide appears before category/group metadata: " + line);
                }
                currentGuide = new GuideDraft(guideMatcher.group(1).trim(), categoryPath, groupPath,
                        new ArrayList<>(), new ArrayList<>());
                currentPage = null;
                continue;
            }
            // Lines before the first guide heading, such as a document title or intro prose, are
            // ignored.
            if (currentGuide == null) {
                continue;
            }
            Matcher guideMetaMatcher = GUIDE_META.matcher(line);
            if (guideMetaMatcher.matches()) {
                // The directive may appear anywhere in the guide, even after its pages, and a
                // second one overwrites the first.
                currentGuide.setMetadata(guideMetaMatcher.group(1).trim(),
                        ResourceLocation.parse(guideMetaMatcher.group(2).trim()));
                continue;
            }
            Matcher popupMatcher = POPUP_META.matcher(line);
            if (popupMatcher.matches()) {
                currentGuide.setUnlockPopup(Boolean.parseBoolean(popupMatcher.group(1)));
                continue;
            }
            Matcher pageMatcher = PAGE_HEADING.matcher(line);
            if (pageMatcher.matches()) {
                // Opening a page ends the summary, so later '>' lines count as page body text.
                currentPage = new PageDraft(pageMatcher.group(1).trim(), new ArrayList<>(), null);
                currentGuide.pages().add(currentPage);
                continue;
            }
            Matcher mediaMatcher = MEDIA_META.matcher(line);
            if (mediaMatcher.matches()) {
                // Media attaches to the most recent page, and a later media line on the same page
                // replaces the earlier one.
                if (currentPage == null) {
                    throw malformed("Media metadata appears before a page in guide " + currentGuide.title());
                }
                currentPage.setMedia(new MediaDraft(ResourceLocation.parse(mediaMatcher.group(1).trim()),
                        Integer.parseInt(mediaMatcher.group(2)), Integer.parseInt(mediaMatcher.group(3))));
                continue;
            }
            // Before the first page, '>' lines become summary lines with the marker and
            // surrounding spaces stripped; other lines in that stretch are dropped.
            if (line.startsWith(">") && currentPage == null) {
                currentGuide.summaryLines().add(line.substring(1).trim());
                continue;
            }
            // Unrecognised HTML comments are kept out of page bodies. Blank lines are kept so
            // paragraph breaks survive, and blank lines at the ends are trimmed later.
            if (currentPage != null && !line.startsWith("<!--")) {
                currentPage.lines().add(line);
            }
        }
        // The last guide has no following heading to close it, so it is checked and added here.
        finishGuide(guides, currentGuide);
        // An empty manuscript is an error rather than an empty registration.
        if (guides.isEmpty()) {
            throw malformed("No guides found");
        }
        return guides;
    }

    /**
     * A draft is kept only if it has an id and icon directive, at least one summary line, at least
     * one page, and a non-blank body on every page. A page that holds only a media directive fails
     * the last check.
     */
    private static void finishGuide(List<GuideDraft> guides, GuideDraft guide) {
        if (guide == null) {
            return;
        }
        if (guide.idPath() == null || guide.iconId() == null) {
            throw malformed("Missing guide metadata for " + guide.title());
        }
        if (guide.summaryLines().isEmpty()) {
            throw malformed("Missing guide summary for " + guide.title());
        }
        if (guide.pages().isEmpty()) {
            throw malformed("Guide has no pages: " + guide.title());
        }
        for (PageDraft page : guide.pages()) {
            if (trimBlankLines(page.lines()).isBlank()) {
                throw malformed("Guide page is empty: " + guide.title() + " / " + page.title());
            }
        }
        guides.add(guide);
    }

    private static List<String> readLines() {
        // getResourceAsStream returns null for a missing resource instead of throwing, so it is
        // checked explicitly.
        InputStream stream = CIVGameplayGuides.class.getResourceAsStream(MANUSCRIPT);
        if (stream == null) {
            throw malformed("Missing bundled manuscript " + MANUSCRIPT);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            // Reads the whole file as UTF-8; BufferedReader.lines strips the line terminators.
            return reader.lines().toList();
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read " + MANUSCRIPT, exception);
        }
    }

    /**
     * Walks the text token by token: the text between tokens becomes literal components and each
     * token becomes a keybind component, in order. E.g. 'Press {{key:key.jump|Space}} now' yields
     * literal 'Press ', keybind key.jump, literal ' now'.
     */
    private static MutableComponent parseKeyTokens(String source) {
        MutableComponent result = Component.empty();
        Matcher matcher = KEY_TOKEN.matcher(source == null ? "" : source);
        int cursor = 0;
        while (matcher.find()) {
            if (matcher.start() > cursor) {
                result.append(Component.literal(source.substring(cursor, matcher.start())));
            }
            result.append(Component.keybind(matcher.group(1).trim()));
            cursor = matcher.end();
        }
        if (cursor < source.length()) {
            result.append(Component.literal(source.substring(cursor)));
        }
        return result;
    }

    /**
     * Drops blank lines only at the two ends and keeps inner ones; e.g. '', 'a', '', 'b', ' '
     * gives 'a', a blank line, 'b'. Empty or all-blank input gives an empty string, which
     * finishGuide rejects.
     */
    private static String trimBlankLines(List<String> lines) {
        int start = 0;
        int end = lines.size();
        while (start < end && lines.get(start).isBlank()) {
            start++;
        }
        while (end > start && lines.get(end - 1).isBlank()) {
            end--;
        }
        return String.join("\n", lines.subList(start, end));
    }

    /**
     * Falls back to the book item, with a warning, when the lookup finds nothing or returns air. A
     * book result is accepted silently only when the requested id is the book's own registry key,
     * which tells a real book apart from the orElse fallback.
     */
    private static Item resolveIcon(ResourceLocation iconId, ResourceLocation guideId) {
        Item icon = BuiltInRegistries.ITEM.getOptional(iconId).orElse(Items.BOOK);
        if (icon == Items.AIR || (icon == Items.BOOK && !iconId.equals(BuiltInRegistries.ITEM.getKey(Items.BOOK)))) {
            CIVCoreMod.LOGGER.warn("Guide {} icon {} is unavailable; using minecraft:book", guideId, iconId);
            return Items.BOOK;
        }
        return icon;
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes 'throw malformed(...)'
     * and the compiler sees that branch end. Every message gets the same prefix.
     */
    private static IllegalStateException malformed(String message) {
        return new IllegalStateException("Invalid CIV guide manuscript: " + message);
    }

    /**
     * Mutable holder for one guide during parsing. Title, category and group are fixed at the
     * heading, while id, icon and the popup flag come from later directives, and parseManuscript
     * fills both lists in place.
     */
    private static final class GuideDraft {
        private final String title;
        private final String categoryPath;
        private final String groupPath;
        private final List<String> summaryLines;
        private final List<PageDraft> pages;
        private String idPath;
        private ResourceLocation iconId;
        private boolean unlockPopup = true;

        private GuideDraft(String title, String categoryPath, String groupPath,
                           List<String> summaryLines, List<PageDraft> pages) {
            this.title = title;
            this.categoryPath = categoryPath;
            this.groupPath = groupPath;
            this.summaryLines = summaryLines;
            this.pages = pages;
        }

        private void setMetadata(String idPath, ResourceLocation iconId) {
            this.idPath = idPath;
            this.iconId = iconId;
        }

        private void setUnlockPopup(boolean unlockPopup) {
            this.unlockPopup = unlockPopup;
        }

        private String title() { return title; }

        private String categoryPath() { return categoryPath; }

        private String groupPath() { return groupPath; }

        private List<String> summaryLines() { return summaryLines; }

        private List<PageDraft> pages() { return pages; }

        private String idPath() { return idPath; }

        private ResourceLocation iconId() { return iconId; }

        private boolean unlockPopup() { return unlockPopup; }
    }

    /**
     * Page under construction: the parser appends body lines, and media may be set at any point
     * after the heading.
     */
    private static final class PageDraft {
        private final String title;
        private final List<String> lines;
        private MediaDraft media;

        private PageDraft(String title, List<String> lines, MediaDraft media) {
            this.title = title;
            this.lines = lines;
            this.media = media;
        }

        private void setMedia(MediaDraft media) {
            this.media = media;
        }

        private String title() { return title; }

        private List<String> lines() { return lines; }

        private MediaDraft media() { return media; }
    }

    private record MediaDraft(ResourceLocation texture, int width, int height) {
    }
}

// Stand-in for the Paper API (not the real server): block and item types (a common subset).
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, COBBLESTONE, OAK_PLANKS, OAK_LOG, BEDROCK, SAND, GRAVEL, OBSIDIAN, GLASS, BEACON,
    BARRIER, CHEST, ENDER_CHEST, HOPPER, ANVIL, TNT, COMMAND_BLOCK, LEVER, REDSTONE_TORCH, TORCH, CRAFTING_TABLE, FURNACE,
    DIAMOND_BLOCK, GOLD_BLOCK, IRON_BLOCK, EMERALD_BLOCK, OAK_SIGN(-16), PLAYER_HEAD, SKELETON_SKULL, BELL, NOTE_BLOCK,
    DAYLIGHT_DETECTOR, REPEATER, TRIPWIRE_HOOK, IRON_BARS, IRON_DOOR, OAK_DOOR, RED_CONCRETE, LIME_CONCRETE,
    WHITE_BANNER(-16), RED_BANNER(-16), YELLOW_BANNER(-16), WHITE_WOOL, RED_WOOL, LIME_WOOL, BLUE_WOOL, YELLOW_WOOL,
    BLACK_WOOL, WHITE_STAINED_GLASS, RED_STAINED_GLASS, LIME_STAINED_GLASS, BLUE_STAINED_GLASS, GLASS_PANE,
    WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE,
    YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, PINK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    LIGHT_GRAY_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE,
    BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    ARROW(64), SPECTRAL_ARROW(64), BOOK(64), PAPER(64), CLOCK(64), COMPASS(64), MAP(64), DIAMOND(64), EMERALD(64),
    GOLD_INGOT(64), IRON_INGOT(64), GOLD_NUGGET(64), NETHERITE_INGOT(64), NAME_TAG(64), LIME_DYE(64), RED_DYE(64),
    GRAY_DYE(64), YELLOW_DYE(64), ORANGE_DYE(64), LIGHT_BLUE_DYE(64), REDSTONE(64), GLOWSTONE_DUST(64), SLIME_BALL(64),
    RABBIT_FOOT(64), ENDER_EYE(64), ITEM_FRAME(64), GLOW_ITEM_FRAME(64), EXPERIENCE_BOTTLE(64), NETHER_STAR(64),
    FEATHER(64), GOLDEN_APPLE(64), ENCHANTED_GOLDEN_APPLE(64), BREAD(64), COOKED_BEEF(64), CHORUS_FRUIT(64),
    FIREWORK_ROCKET(64), BLAZE_ROD(64), ENDER_PEARL(16), BUCKET(16), SNOWBALL(16), EGG(16), ARMOR_STAND(16),
    WRITABLE_BOOK(1), KNOWLEDGE_BOOK(1), MINECART(1), GOLDEN_HELMET(1), WATER_BUCKET(1), LAVA_BUCKET(1), ELYTRA(1),
    SHIELD(1), BOW(1), TRIDENT(1), TOTEM_OF_UNDYING(1), WOODEN_SWORD(1), IRON_SWORD(1), GOLDEN_SWORD(1), DIAMOND_SWORD(1),
    NETHERITE_SWORD(1), GOLDEN_AXE(1), DIAMOND_AXE(1), DIAMOND_PICKAXE(1), LEATHER_HELMET(1), LEATHER_CHESTPLATE(1),
    LEATHER_LEGGINGS(1), LEATHER_BOOTS(1), DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1);

    private final boolean block;
    private final int maxStack;

    Material() {
        this(-64);
    }

    // stack > 0: an item with that stack size; stack < 0: a block with stack size -stack
    Material(int stack) {
        this.block = stack < 0;
        this.maxStack = Math.abs(stack);
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return block;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public BlockData createBlockData() {
        if (!block) {
            throw new IllegalArgumentException(this + " is not a block");
        }
        return Bukkit.getServer().createBlockData(this);
    }

    /**
     * Any name outside the constants listed here gives null in this stub, even where the Paper
     * Material enum has that constant.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String filtered = name.toLowerCase(Locale.ROOT).startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

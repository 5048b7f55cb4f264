/*
 * Describes a whole menu: title, inventory size, refresh interval in ticks, optional filler item,
 * fixed buttons, dynamic slot groups with their item templates, and sounds.
 */
package com.dorledex.menu;

import java.util.List;
import java.util.Map;

public record MenuLayout(
        String id,
        String title,
        int size,
        int updateIntervalTicks,
        boolean fillEmptySlots,
        MenuButton fillItem,
        List<MenuButton> buttons,
        Map<String, List<Integer>> dynamicSlots,
        Map<String, MenuButton> dynamicItems,
        String openSound,
        String closeSound
) {
}

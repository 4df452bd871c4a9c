package org.bukkit;

/** Stand-in for Paper's API (not served here): only the members the plugin calls. */
public final class ChatColor {
    public static final char COLOR_CHAR = '\u00A7';

    private ChatColor() {}

    /** Turns altColorChar followed by a colour or format code (0-9, a-f, k-o, r) into the section sign form. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] b = textToTranslate.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            // Unlike Bukkit, the x code is not translated here.
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}

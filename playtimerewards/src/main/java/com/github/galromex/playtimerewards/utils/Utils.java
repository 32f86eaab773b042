package com.github.galromex.playtimerewards.utils;

import com.github.galromex.playtimerewards.main.PluginMaster;
import com.github.galromex.playtimerewards.reward.Reward;
import com.github.galromex.playtimerewards.reward.RewardCondition;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shared helpers: messages from lang.yml, default files, condition strings and version numbers.
 */
public class Utils {

    /**
     * The result of a condition string: ERROR for an unknown condition name or broken syntax.
     */
    public enum conCheck {
        TRUE, FALSE, ERROR;
    }

    /**
     * Set only by the constructor, so fillDefaultFile and loadMessages need an instance created
     * first.
     */
    private static JavaPlugin main;
    private static char colorCode = '&';
    private static Map<Message, String> messages = new EnumMap<>(Message.class);

    public Utils(JavaPlugin main) {
        Utils.main = main;
        // The default lang.yml is copied before loading, so a first start reads the bundled
        // messages.
        fillDefaultFile("lang.yml");
        loadMessages();
    }

    public static void setColorCode(char colorCode) {
        Utils.colorCode = colorCode;
    }

    /**
     * Copies the plugin's resource of that name into the data folder when the file is missing.
     */
    public static void fillDefaultFile(String fileName) {
        if(!new File(main.getDataFolder(), fileName).exists())
            main.saveResource(fileName, false);
    }

    public static void loadMessages() {
        FileConfiguration fc = YamlConfiguration.loadConfiguration(new File(main.getDataFolder(), "lang.yml"));
        messages.clear();
        for(Message m : Message.values()) {
            // A key missing from lang.yml falls back to the message's enum name.
            messages.put(m, fc.getString(m.name(), m.name()));
        }
    }

    /**
     * The message with {0}, {1}, ... filled by the arguments in order and colour codes translated.
     */
    public static String getFormatMessage(Message m, String... args) {
        String s = messages.containsKey(m) ? messages.get(m) : m.name();
        for(int i = 0; i < args.length; i++) {
            // Plain text replacement, not regex. A null argument is inserted as "null".
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return ChatColor.translateAlternateColorCodes(colorCode, s);
    }

    /**
     * The condition a stored path "reward.condition" names, or null if it names none.
     */
    public static RewardCondition getConditionByPath(String path) {
        Reward rw = PluginMaster.getInstance().getRewardFromPath(path);
        if(rw == null)
            return null;
        // The condition name is everything after the first dot, so "daily.login.bonus" looks up
        // "login.bonus".
        return rw.getRewardCondition(path.substring(path.indexOf('.') + 1));
    }

    /**
     * Evaluates condition names joined by & (and), | (or), ! (not) and parentheses; blanks are
     * ignored. Example: "(C1&!C2)|C3".
     */
    public static conCheck checkConditions(Map<String, Boolean> values, String condition) {
        if(condition == null)
            return conCheck.ERROR;
        // Removing blanks also joins names, so "my cond" is looked up as "mycond".
        String s = condition.replaceAll("\\s", "");
        // A one-element array serves as the read position that all recursive calls share.
        int[] pos = {0};
        try {
            boolean result = parseOr(values, s, pos);
            // Text left after a full expression, as in "a)b", is an error.
            if(pos[0] != s.length())
                return conCheck.ERROR;
            return result ? conCheck.TRUE : conCheck.FALSE;
        } catch(IllegalArgumentException e) {
            return conCheck.ERROR;
        }
    }

    // Every operand is evaluated (no short cut), so an unknown name is found wherever it stands.
    private static boolean parseOr(Map<String, Boolean> values, String s, int[] pos) {
        boolean v = parseAnd(values, s, pos);
        while(pos[0] < s.length() && s.charAt(pos[0]) == '|') {
            pos[0]++;
            v = parseAnd(values, s, pos) | v;
        }
        return v;
    }

    /**
     * Precedence: ! binds tightest, then &, then |, so "a|b&c" means "a|(b&c)".
     */
    private static boolean parseAnd(Map<String, Boolean> values, String s, int[] pos) {
        boolean v = parseNot(values, s, pos);
        while(pos[0] < s.length() && s.charAt(pos[0]) == '&') {
            pos[0]++;
            v = parseNot(values, s, pos) & v;
        }
        return v;
    }

    private static boolean parseNot(Map<String, Boolean> values, String s, int[] pos) {
        if(pos[0] < s.length() && s.charAt(pos[0]) == '!') {
            pos[0]++;
            return !parseNot(values, s, pos);
        }
        if(pos[0] < s.length() && s.charAt(pos[0]) == '(') {
            pos[0]++;
            boolean v = parseOr(values, s, pos);
            if(pos[0] >= s.length() || s.charAt(pos[0]) != ')')
                throw new IllegalArgumentException("Missing ) at " + pos[0]);
            pos[0]++;
            return v;
        }
        int start = pos[0];
        // A name runs up to the next operator or parenthesis.
        while(pos[0] < s.length() && "&|!()".indexOf(s.charAt(pos[0])) < 0)
            pos[0]++;
        String name = s.substring(start, pos[0]);
        if(!values.containsKey(name))
            throw new IllegalArgumentException("Unknown condition " + name);
        return values.get(name);
    }

    public static boolean conToBool(conCheck cc) {
        return cc == conCheck.TRUE;
    }

    /**
     * True when the first parts dot-separated numbers of newer are higher than those of mine, e.g.
     * "2.10" is newer than "2.9" with 2 parts; missing numbers count as 0.
     */
    public static boolean newerVersionString(String newer, String mine, int parts) {
        String[] n = newer.split("\\.");
        String[] m = mine.split("\\.");
        for(int i = 0; i < parts; i++) {
            long a = versionPart(n, i);
            long b = versionPart(m, i);
            if(a != b)
                return a > b;
        }
        // Equal versions are not newer.
        return false;
    }

    private static long versionPart(String[] parts, int i) {
        // Non-digits are stripped, so "3-beta" counts as 3 and "rc" as 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}

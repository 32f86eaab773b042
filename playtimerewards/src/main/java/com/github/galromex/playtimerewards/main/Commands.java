/*
 * Handles /playtime and the /ptr subcommands. It checks the sender's permission and type before it
 * touches a player's PlayerData, and it answers each outcome through send, which formats a Message
 * with positional arguments. /playtime and settime find their target only among online players,
 * through online, which tells the sender when a name misses. The top list runs in two stages. An
 * async task hands a CodeExec callback to SaveManager.getTopPlayers. The callback then sorts the
 * rows it is given, keeps the first conf_topAmount, stores them on PluginMaster and sends them.
 */
package com.github.galromex.playtimerewards.main;

import com.github.galromex.playtimerewards.reward.CountType;
import com.github.galromex.playtimerewards.reward.Reward;
import com.github.galromex.playtimerewards.utils.CodeExec;
import com.github.galromex.playtimerewards.utils.Message;
import com.github.galromex.playtimerewards.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * /playtime [player] and /ptr top|reload|settime|afk|edit. Bad input gets a message from lang.yml.
 */
public class Commands {

    /**
     * Every branch returns true, so Bukkit never prints the command's own usage text; bad input is
     * answered with CMD_USAGE or an ERR_ message instead. Any command name other than playtime is
     * handled as ptr.
     */
    public boolean CommandExecute(CommandSender sender, Command cmd, String label, String[] args) {
        if(cmd.getName().equalsIgnoreCase("playtime")) {
            playtime(sender, args);
            return true;
        }
        // With no arguments sub is empty and falls through to the usage branch; lower-casing makes
        // the subcommand names case-insensitive.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if(sub.equals("top")) {
            top(sender);
        } else if(sub.equals("reload")) {
            if(allowed(sender, "ptr.reload")) {
                PluginMaster.getInstance().reloadPluginData();
                send(sender, Message.CMD_RELOAD_DONE);
            }
        } else if(sub.equals("settime")) {
            if(allowed(sender, "ptr.settime"))
                setTime(sender, args);
        } else if(sub.equals("afk")) {
            // afk needs no permission and only toggles the sender's own state; a console sender
            // gets ERR_PLAYER_ONLY from ownData.
            PlayerData pDat = ownData(sender);
            if(pDat != null)
                pDat.forceAfkState(!pDat.isAfk());
        } else if(sub.equals("edit")) {
            if(allowed(sender, "ptr.edit"))
                edit(sender, args);
        } else {
            send(sender, Message.CMD_USAGE);
        }
        return true;
    }

    private void playtime(CommandSender sender, String[] args) {
        Player target;
        // An explicit name wins even when a player sends the command; a console sender without a
        // name gets the usage message.
        if(args.length > 0) {
            target = online(sender, args[0]);
        } else if(sender instanceof Player) {
            target = (Player)sender;
        } else {
            send(sender, Message.CMD_USAGE);
            return;
        }
        // A null target means online already reported the miss; a player without PlayerData ends
        // here with no message.
        PlayerData pDat = target == null ? null : PluginMaster.getInstance().getPlayerData(target);
        if(pDat == null)
            return;
        // Arguments fill {0} name, {1} total playtime, {2} current session time, {3} session count
        // and {4} total AFK time.
        send(sender, Message.CMD_PLAYTIME, target.getName(), time(pDat.getPlaytimeSeconds()), time(pDat.getSessionTimeNow()),
                pDat.getSessionCount() + "", time(pDat.getTotalAfkSeconds()));
    }

    /**
     * The stored playtimes are read off the main thread; the highest are kept and sent.
     */
    private void top(CommandSender sender) {
        // Read once and captured, so the header, the cut and the query all use the same number.
        final int amount = PluginMaster.getCfg().conf_topAmount;
        CodeExec ce = new CodeExec() {
            @Override
            @SuppressWarnings("unchecked")
            public Object execCode() {
                // A parameter that is not a List, null included, sends nothing, not even the
                // header.
                if(!(getParam() instanceof List))
                    return null;
                // Works on a copy, so sorting never reorders the caller's list; each row is {UUID
                // string, Long seconds}.
                List<Object[]> top = new ArrayList<>((List<Object[]>)getParam());
                // Descending by seconds because b is compared first; for example 300, 100, 200, 50
                // sort to 300, 200, 100, 50.
                top.sort((a, b) -> Long.compare((Long)b[1], (Long)a[1]));
                // Math.min covers lists shorter than amount, and the new ArrayList detaches the
                // result from the subList view; with amount 3, the rows above keep 300, 200 and
                // 100.
                top = new ArrayList<>(top.subList(0, Math.min(amount, top.size())));
                PluginMaster.getInstance().setTopPlaytime(top);
                send(sender, Message.CMD_TOP_HEADER, amount + "");
                for(int i = 0; i < top.size(); i++) {
                    // When the server knows no name for the UUID, the raw UUID string is shown
                    // instead.
                    String name = Bukkit.getOfflinePlayer(UUID.fromString((String)top.get(i)[0])).getName();
                    if(name == null)
                        name = (String)top.get(i)[0];
                    // Ranks are 1-based.
                    send(sender, Message.CMD_TOP_ENTRY, (i + 1) + "", name, time((Long)top.get(i)[1]));
                }
                return null;
            }
        };
        // The stored data is queried off the main thread, so the read does not hold up the server
        // tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                SaveManager.getTopPlayers(ce, amount);
            }
        }.runTaskAsynchronously(PluginMaster.getInstance());
    }

    private void setTime(CommandSender sender, String[] args) {
        // Needs settime, player, count type and seconds, which is four arguments counting the
        // subcommand itself.
        if(args.length < 4) {
            send(sender, Message.CMD_USAGE);
            return;
        }
        Player target = online(sender, args[1]);
        if(target == null)
            return;
        CountType ct = null;
        // The match ignores case; enum names are unique, so at most one constant can match even
        // without a break.
        for(CountType c : CountType.values()) {
            if(c.name().equalsIgnoreCase(args[2]))
                ct = c;
        }
        if(ct == null) {
            // The valid types are listed in enum order through Arrays.toString.
            send(sender, Message.ERR_UNKNOWN_COUNTTYPE, args[2], Arrays.toString(CountType.values()));
            return;
        }
        long seconds;
        try {
            // Negative numbers parse; non-numeric text and values outside the long range throw and
            // get ERR_NOT_A_NUMBER.
            seconds = Long.parseLong(args[3]);
        } catch(NumberFormatException e) {
            send(sender, Message.ERR_NOT_A_NUMBER, args[3]);
            return;
        }
        // PlayerData.setTime decides whether this count type can be set; a false result selects
        // CMD_SETTIME_NOT_SET.
        boolean set = PluginMaster.getInstance().getPlayerData(target).setTime(ct, seconds);
        send(sender, set ? Message.CMD_SETTIME_DONE : Message.CMD_SETTIME_NOT_SET, target.getName(), ct.name(), seconds + "");
    }

    private void edit(CommandSender sender, String[] args) {
        // The player check comes before the argument check, so a console sender gets
        // ERR_PLAYER_ONLY even when no reward name is given.
        PlayerData pDat = ownData(sender);
        if(pDat == null)
            return;
        if(args.length < 2) {
            send(sender, Message.CMD_USAGE);
            return;
        }
        Reward rw = PluginMaster.getInstance().getReward(args[1]);
        if(rw == null) {
            send(sender, Message.ERR_UNKNOWN_REWARD, args[1]);
            return;
        }
        pDat.editReward(rw);
    }

    /**
     * On refusal the message names the missing permission, so the sender knows which node to ask
     * for.
     */
    private boolean allowed(CommandSender sender, String permission) {
        if(sender.hasPermission(permission))
            return true;
        send(sender, Message.ERR_NO_PERMISSION, permission);
        return false;
    }

    private PlayerData ownData(CommandSender sender) {
        if(!(sender instanceof Player)) {
            send(sender, Message.ERR_PLAYER_ONLY);
            return null;
        }
        return PluginMaster.getInstance().getPlayerData((Player)sender);
    }

    /**
     * Only online players are found; on a miss the sender is told and null is returned, so callers
     * just stop.
     */
    private Player online(CommandSender sender, String name) {
        Player p = Bukkit.getPlayer(name);
        if(p == null)
            send(sender, Message.ERR_PLAYER_NOT_FOUND, name);
        return p;
    }

    private static void send(CommandSender sender, Message m, String... args) {
        sender.sendMessage(Utils.getFormatMessage(m, args));
    }

    /**
     * For example, 3725 seconds gives 1h 2m 5s; hours are never folded into days.
     */
    private static String time(long seconds) {
        return (seconds / 3600) + "h " + (seconds % 3600 / 60) + "m " + (seconds % 60) + "s";
    }
}

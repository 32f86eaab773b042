/*
 * Creates a PlayerData on join and calls logOut on quit. It passes move, look, interact and chat
 * events to didAction when Config switches that kind of action on. Config sits in a static field,
 * and setConfig must fill it before the first such event arrives. The action handlers run at
 * MONITOR, so they see the event's final cancelled state.
 */
package com.github.galromex.playtimerewards.main;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Creates and ends each player's PlayerData and feeds it the actions that end AFK.
 */
public class Listeners implements Listener {

    /**
     * Shared by every Listeners instance; the action handlers read its switches on each event.
     */
    private static Config config;

    public static void setConfig(Config config) {
        Listeners.config = config;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // The new object is not kept here; the other handlers look it up through
        // PluginMaster.getPlayerData.
        new PlayerData(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        PlayerData pDat = PluginMaster.getInstance().getPlayerData(e.getPlayer());
        if(pDat != null)
            pDat.logOut();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent e) {
        Location from = e.getFrom();
        Location to = e.getTo();
        // A position change counts as a move; rotation is checked only when the position is
        // unchanged, so one event never counts as both.
        if(from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ())
            action(e.getPlayer(), e, config.conf_afk_cancelOnMove);
        else if(from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch())
            action(e.getPlayer(), e, config.conf_afk_cancelOnLook);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent e) {
        action(e.getPlayer(), e, config.conf_afk_cancelOnInteract);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncPlayerChatEvent e) {
        // AsyncPlayerChatEvent can fire off the main thread, so didAction may run on a chat
        // thread.
        action(e.getPlayer(), e, config.conf_afk_cancelOnChat);
    }

    /**
     * An event another plugin cancelled still counts only with Main.AfkOnCancel.
     */
    private void action(Player p, Cancellable e, boolean enabled) {
        // For example, with CancelOnMove on and AfkOnCancel false a cancelled move is ignored,
        // while AfkOnCancel true lets it end AFK.
        if(!enabled || (e.isCancelled() && !config.conf_afkOnCancel))
            return;
        PlayerData pDat = PluginMaster.getInstance().getPlayerData(p);
        if(pDat != null)
            pDat.didAction();
    }
}

// Stand-in for Bukkit's CommandSender: who runs a command and receives its answers.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}

package com.github.galromex.playtimerewards.utils;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

public class DefaultTasks {

	/**
	 * Returns a premade CodeExec that simply gets a File as param and returns a Bukkit FileConfiguration out of it.
	 * @return CodeExec that parses a file into a Bukkit FileConfiguration.
	 */
	public static CodeExec getFileReadOrder() {
		return new CodeExec() {
			@Override
			public Object execCode() {
				Object args = this.getParam();
				// Anything but an existing File gives null, which a follow-up then receives as its
				// parameter.
				if(!(args instanceof File)) {return null;}
				File data = (File) args;
				if(!data.exists()) {return null;}
				return YamlConfiguration.loadConfiguration(data);
			}
		};
	}
	
}

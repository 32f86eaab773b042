package com.github.galromex.playtimerewards.web;

import com.github.galromex.playtimerewards.main.PluginMaster;
import com.github.galromex.playtimerewards.utils.CodeExec;
import com.github.galromex.playtimerewards.utils.Message;
import com.github.galromex.playtimerewards.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Fetches a remote text file for the MOTD, boolean mods and IP bans, and checks for and downloads
 * plugin updates.
 */
public class WebUtils {

	private JavaPlugin main;
	
	private String motdIndi = "|-";				//Prefix to get the MOTD from txt
	private String motdVerIndiPrefix = "<"; 	//Prefix to get the targeted version from txt
	private String motdVerIndiSuffix = ">"; 	//Suffix to get the targeted version from txt
	private String boolModIndi = ":-"; 			//Prefix to get Boolean mods from txt
	private String bannedIpIndi = ".-";			//Prefix to get banned IPs from txt
	
	private String cachedMotd;
	
	/**
	 * Levels 1 to 5 stand for Major, Minor, Snapshot, B1 and B2, and are passed as is to
	 * Utils.newerVersionString.
	 */
	private int autoUpdateLength = 3; //default to snapshot level.
	
	private boolean autoUpdateDownloaded = false;
	
	/**
	 * Creates a WebUtils and actualizes the web dependend features.
	 * <p>
	 * Fetches a property file to get motd, bools and bans.
	 * Checks config for AutoUpdate.
	 * @param main JavaPlugin
	 */
	public WebUtils(JavaPlugin main) {
		this.main = main;
		
		// Must run before checkAutoUpdate so that the version comparison uses the configured
		// level.
		this.configUpdateLength();
		
		if(PluginMaster.getCfg().conf_allowMessages) {
			this.downloadPropertyFile();
		}
		if(PluginMaster.getCfg().conf_autoUpdate) {
			this.checkAutoUpdate();
		}
	}
	
	/**
	 * Downloads the Property info file.
	 * <p>
	 * The file contains keywords that are parsed to get:<br>
	 * -MOTDs<br>
	 * -Boolean mods<br>
	 * -Bans (IP based)
	 */
	public void downloadPropertyFile() {
		String url = "https://motd.example/ptr-v29motd";
		
		CodeExec ce = new CodeExec() {			
			@Override
			public Object execCode() {
				if(!(this.getParam() instanceof File)) {
					System.err.println("Got no file from downloadPropertyFile :o");
					return null;
				}
				File f = (File)this.getParam();
				if(!f.exists()) {
					System.err.println("File from downloadPropertyFile doesn´t exist :o");
					return null;
				}
				readPropertyFile(f);
				return null;
			}
		};
		
		// The temporary file is deleted again by readPropertyFile once it has been read.
		this.downloadFile(url, main.getDataFolder() + File.separator + "tmp_propf", ce);
	}

	/**
	 * Gets the typeLenght from config and stores it locally.
	 */
	public void configUpdateLength() {
		String param = PluginMaster.getCfg().conf_autoUpdateLength;
		if(param.equalsIgnoreCase("Major")) {
			autoUpdateLength = 1;
		}
		else if(param.equalsIgnoreCase("Minor")) {
			autoUpdateLength = 2;
		}
		else if(param.equalsIgnoreCase("Snapshot")) {
			autoUpdateLength = 3;
		}
		else if(param.equalsIgnoreCase("B1")) {
			autoUpdateLength = 4;
		}
		else if(param.equalsIgnoreCase("B2")) {
			autoUpdateLength = 5;
		}
		else {
			// Any other value keeps the current level, which is 3 unless it was set before.
			System.err.println("WUT");
		}
	}
	
	/**
	 * Moves the downloaded update to the plugin folder
	 */
	public void moveUpdate() {
		// Only the download callback in downloadPluginFile sets this, and only after a file was
		// handed on.
		if(!this.autoUpdateDownloaded) {
			return;
		}
		
		File src = new File(PluginMaster.getInstance().getDataFolder() + File.separator + "PR_NewVersion.jar");
		
		if(!src.exists()) {
			System.out.println(Utils.getFormatMessage(Message.SYS_AUTOUPDATE_REMOVED));
			return;
		}
		
		// This path is relative to the working directory, and copyFile overwrites an existing jar.
		File dst = new File("plugins" + File.separator + "PlaytimeRewards.jar");
		
		try {
			FileUtils.copyFile(src, dst);
		} catch (IOException e) {
			// The download is kept, so the update isn't lost.
			e.printStackTrace();
			return;
		}
		// The source is removed only after a successful copy.
		src.delete();
	}
	
	/**
	 * Downloads the actual update
	 * @param newVersion String version name of the update
	 * @param updateName String update title
	 */
	private void downloadPluginFile(String newVersion, String updateName) {
		String url = "https://api.spiget.org/v2/resources/60266/download";
		
		CodeExec ce = new CodeExec() {
			@Override
			public Object execCode() {
				// downloadFile hands on no file when the download failed.
				if(!(this.getParam() instanceof File)) {
					return null;
				}
				autoUpdateDownloaded = true;
				System.out.println(Utils.getFormatMessage(Message.SYS_AUTOUPDATE_DONE));
				return null;
			}
		};
		
		System.out.println(Utils.getFormatMessage(Message.SYS_AUTOUPDATE_DOWNLOADING, newVersion));
		System.out.println(Utils.getFormatMessage(Message.SYS_AUTOUPDATE_TITLE, updateName));
		this.downloadFile(url, PluginMaster.getInstance().getDataFolder() + File.separator + "PR_NewVersion.jar", ce);
	}
	
	/**
	 * Checks for AutoUpdates
	 */
	private void checkAutoUpdate() {
		CodeExec ce = new CodeExec() {
			@Override
			public Object execCode() {
				if(!(this.getParam() instanceof Object[])) {
					return null;
				}
				Object[] updateData = (Object[])this.getParam();
				
				// Slot 0 is always set when this is reached; slots 1 and 2 are filled only when it
				// is true.
				if((boolean)updateData[0]) {
					downloadPluginFile((String)updateData[1], (String)updateData[2]);
				} else {
					System.out.println(Utils.getFormatMessage(Message.SYS_AUTOUPDATE_NOTFOUND));
				}
				
				return null;
			}
		};
		
		getUpdate(ce, main.getDescription().getVersion());
	}
	
	/**
	 * Sends a request to see if a newer Version exists at the moment this code gets executed
	 * @param ce Code that processes the update data once the result arrives
	 * @param myVersion String ThisVersionString
	 */
	private void getUpdate(final CodeExec ce, final String myVersion) {
		// The size parameter is Integer.MAX_VALUE so that every entry comes back in one response;
		// the last entry is taken as the newest.
		final String VERSION_URL = "https://api.spiget.org/v2/resources/60266/versions?size=2147483647&spiget__ua=SamplePlugin";
		final String DESCRIPTION_URL = "https://api.spiget.org/v2/resources/60266/updates?size=2147483647&spiget__ua=SamplePlugin";
		// Runs off the main thread so the HTTP calls don't block the server; the callback runs on
		// this async thread too.
		new BukkitRunnable() {
			public void run() {
				Object[] updateData = new Object[3];
				try {
					JSONArray versionsArray = (JSONArray) JSONValue.parseWithException(IOUtils.toString(new URL(VERSION_URL)));
					String lastVersionString = ((JSONObject) versionsArray.get(versionsArray.size() - 1)).get("name").toString();
					if(Utils.newerVersionString(lastVersionString, myVersion, autoUpdateLength)) {
						JSONArray updatesArray = (JSONArray) JSONValue.parseWithException(IOUtils.toString(new URL(DESCRIPTION_URL)));
						String updateName = ((JSONObject) updatesArray.get(updatesArray.size() - 1)).get("title").toString();
						updateData[0] = true;
						updateData[1] = lastVersionString;
						updateData[2] = updateName;
					} else {
						updateData[0] = false;
					}	
				} catch (Exception e) {
					System.err.println("Error at getting the Version! :");
					System.err.println(e.getMessage());
					// On any failure the callback is never run, so no "not found" message appears
					// either.
					return;
				}
				ce.setParam(updateData);
				ce.execCode();
			}
		}.runTaskAsynchronously(main);
	}
	
	/**
	 * Downloads a file with given url to a given filepath
	 * @param url URL that leads to the file to download
	 * @param filePath Where it should be store the file on your machine
	 * @param run Code to execute once it finished. If a file exists, the file will be send as param (via setParam).
	 */
	public void downloadFile(final String url, final String filePath, final CodeExec run) {
		// The downloaded File, or null on failure, becomes the result of this task; the task
		// manager hands it to run through setParam.
		PluginMaster.getTaskManager().addTaskOrder(new CodeExec() {
			@Override
			public Object execCode() {
				try {
		            final URL link = new URL(url);

		            try (final InputStream input = link.openConnection().getInputStream();
		            		final FileOutputStream output = new FileOutputStream(filePath)) {

			            final byte[] buffer = new byte[1024];

			            // read returns -1 at the end of the stream, which ends the loop.
			            for (int read = input.read(buffer); read > 0; read = input.read(buffer)) {
			                output.write(buffer, 0, read);
			            }
		            }
		            return new File(filePath);
		        } catch (final Exception e) {
		            e.printStackTrace();
		            return null;
		        }
			}
		}, run);
	}
	
	/**
	 * Extracts for every line the data needed.
	 * <p>
	 * Parsing keywords:<br>
	 * -MOTDs<br>
	 * -Boolean mods<br>
	 * -Bans (IP based)
	 * @param f File to read and delete
	 */
	private void readPropertyFile(File f) {
		List<String> rows = null;
		
		try {
			rows = FileUtils.readLines(f, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The file is deleted even when reading it failed.
		f.delete();
		
		if(rows != null) process(rows);
	}
	
	/**
	 * Processes a List String, to get all the keyword data needed
	 * <p>
	 * Parsing keywords:<br>
	 * -MOTDs<br>
	 * -Boolean mods<br>
	 * -Bans (IP based)
	 * @param rows List String that contains the keywords inside the correct order
	 */
	private void process(List<String> rows) {
		for(String row : rows) {
			// The first matching prefix wins, so a row holding both "|-" and ":-" counts as a
			// MOTD. When several MOTD rows appear, the last one is kept.
			if(row.toLowerCase().contains(motdIndi)) {
				cachedMotd = row.replace(motdIndi, "");
			}
			else if(row.toLowerCase().contains(boolModIndi)) {
				processBoolean(row);
			}
			else if(row.toLowerCase().contains(bannedIpIndi)) {
				processIpCheck(row);
			}
		}
		// A MOTD of "none", in any case, is kept but not printed.
		if(cachedMotd != null && !cachedMotd.equalsIgnoreCase("none")) {
			System.out.println("[" + main.getDescription().getName() + "]" + cachedMotd);
		}
	}
	
	private void processIpCheck(String row) {
		String adress = Bukkit.getIp().toLowerCase();
		row = row.replace(bannedIpIndi, "").toLowerCase();
		if(adress.contains(row)) {
			Bukkit.getPluginManager().disablePlugin(main);
		}
	}
	
	/**
	 * Processes String representing a Boolean mod.
	 * @param row String to get the data from
	 */
	private void processBoolean(String row) {
		// Expected row format is ":-name.value" with an optional ".message"; ":-x.true.hi" splits
		// into [x, true, hi]. The message is printed only when there are exactly three parts.
		if(row.contains(".") && row.contains(boolModIndi)) {
			String withoutIndi = row.replace(boolModIndi, "");
			String[] data = withoutIndi.split("\\.");
			if(data.length < 2) {return;}
			String bool = data[0];
			boolean val = Boolean.valueOf(data[1]);
			
			if(data.length == 3) {
				System.out.println("[PlaytimeRewards] NOTIFICATION: " + data[2]);
			}
		} else {
			return;
		}
	}
	
	public String getMotd() {
		return cachedMotd;
	}
	
}

// Stand-in for the Bukkit API: the base of a plug-in's main class. The server enables and disables
// it, and it is the executor of the commands its plugin.yml declares.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, CommandExecutor {

	private File dataFolder;
	private Logger logger;
	private FileConfiguration config;

	/** Called by the server once the plug-in is made, before onEnable. */
	public void init(String name, File dataFolder){
		this.dataFolder = dataFolder;
		this.logger = Logger.getLogger(name);
		this.logger.setParent(getServer().getLogger());
	}

	public void onEnable(){
	}

	public void onDisable(){
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}

	@Override
	public File getDataFolder(){
		return dataFolder;
	}

	public Server getServer(){
		return Bukkit.getServer();
	}

	public Logger getLogger(){
		return logger;
	}

	/** config.yml of the data folder, loaded on first use. */
	public FileConfiguration getConfig(){
		if(config == null){
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig(){
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
	}

	public void saveConfig(){
		try{
			getConfig().save(new File(dataFolder, "config.yml"));
		}catch(IOException e){
			logger.severe("Could not save config.yml: " + e);
		}
	}
}

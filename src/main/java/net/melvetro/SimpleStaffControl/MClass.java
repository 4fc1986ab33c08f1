/*
 * Tracks staff members, meaning players with the sc.member permission, and gives other staff ways
 * to watch and act on them. Joins, quits, chat and commands are written per player name under
 * DATABASE.Users in database.yml. operations.yml keeps, under Options.<viewer>, the member whose
 * options menu that viewer last opened. The static onlineList is filled on join, emptied on quit
 * and rebuilt on reload, and it drives the /staff list, shown either as a chest of player heads or
 * as clickable chat lines. Clicks on option buttons and chat lines are turned back into /staff
 * subcommands. onEnable must run first, because setupDB loads the two files that the other methods
 * read through getData and getOps.
 */
package net.melvetro.SimpleStaffControl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mkremins.fanciful.FancyMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SkullType;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * As a JavaPlugin it is handed its own commands through onCommand, and onEnable registers it as
 * the listener for its event handlers, so commands, events and menus all work on the fields below.
 */
public class MClass extends JavaPlugin implements Listener, CommandExecutor{

	public static MClass plugin;

	/**
	 * Names of the members counted as online, in the order they were added. That order gives each
	 * head its slot in sendStaff, and the list size fills {ONLINE}. It is static, so it belongs to
	 * the class rather than to one plugin object. Hidden members are added on join but left out
	 * when /staff reload rebuilds the list.
	 */
	static List<String> onlineList = new ArrayList<String>();
	/**
	 * Nothing ever adds to this list, so it stays empty; the clear subcommands store it in place
	 * of a Commands or Messages list.
	 */
	List<String> voidList = new ArrayList<String>();
	/**
	 * The chest menus built last. Clicks are matched against their titles, so each rebuild changes
	 * which title counts. staffInv is built in onEnable; optionsMenu stays null until the first
	 * GUI options menu is opened.
	 */
	Inventory staffInv = null, optionsMenu = null;

	/**
	 * database.yml on disk and its loaded contents, holding LastJoin, LastExit, Commands, Messages
	 * and Hidden per player name.
	 */
	File dfile;
	FileConfiguration data;
	/**
	 * operations.yml on disk and its loaded contents, holding the INFO note and the
	 * Options.<viewer> entries.
	 */
	File op;
	FileConfiguration operations;

	@Override
	public void onEnable(){
		getServer().getPluginManager().registerEvents(this, this);

		// With copyDefaults on, values from the plugin's bundled default config that config.yml
		// lacks are included when saveConfig runs below.
		FileConfiguration config = getConfig();
		config.options().copyDefaults(true);
		// Must come before the getData and getOps calls below, which would otherwise see null.
		setupDB(this);
		
		// Each block fills its section only when the top-level key is absent, so edited values
		// survive restarts. A section that exists but lacks one of its keys does not get that key
		// back from these lines.
		if(!getConfig().contains("Functions")){
			getConfig().set("Functions.HideStaffJoin", true);
			getConfig().set("Functions.HideStaffLeave", true);
			getConfig().set("Functions.UnderTopHeaderMessage", true);
			getConfig().set("Functions.StoreCommands", true);
			getConfig().set("Functions.StoreMessages", true);
		}
		
		if(!getConfig().contains("ConsoleMessages")){
			getConfig().set("ConsoleMessages.onEnable", "Simple StaffControl was successfully enabled!");
			getConfig().set("ConsoleMessages.onDisable", "Simple StaffControl was successfully disabled!");
		}

		// At the point of use, {PLAYER} in these texts is replaced with a name, and every '&' is
		// turned into the '§' colour sign before sending.
		if(!getConfig().contains("Messages")){
			getConfig().set("Messages.NoPermission", "&cYou don't have permission to do this!");
			getConfig().set("Messages.NoStaffOnline", "&cNo staff available.");
			getConfig().set("Messages.onReloadPlugin", "&aSuccessfully reloaded!");
			getConfig().set("Messages.GetLastJoin", "&aLast Join of {PLAYER}:");
			getConfig().set("Messages.GetLastExit", "&aLast Exit of {PLAYER}:");
			getConfig().set("Messages.NoInConfig", "&cThat's not in the config!");
			getConfig().set("Messages.InsuficientArguments", "&cInsuficient or Incorrect Arguments!");
			getConfig().set("Messages.onClearList", "&aList successfully cleared!");
			getConfig().set("Messages.SuccessfullyHidden", "&e{PLAYER} &awas successfully hidden!");
			getConfig().set("Messages.SuccessfullyUnhidden", "&e{PLAYER} &awas successfully unhidden!");
			getConfig().set("Messages.ConfigReloaded", "&aConfig successfully reloaded!");
			getConfig().set("Messages.PageNotAvailable", "&cThat page is not available.");
			getConfig().set("Messages.CantTeleportYourself", "&cYou can't teleport to yourself!");
			getConfig().set("Messages.CantTeleportToYourself", "&cYou can't teleport yourself to you!");
		}
	
		// /staff help shows each Cmd line, with its Description as hover text, only to players
		// holding the matching permission.
		if(!getConfig().contains("HelpCommand")){
			getConfig().set("HelpCommand.Staff.Cmd","&e/Staff");
			getConfig().set("HelpCommand.Staff.Description","&6Displays the online staff list");
			getConfig().set("HelpCommand.Help.Cmd","&e/Staff Help");
			getConfig().set("HelpCommand.Help.Description","&6Displays this menu");
			getConfig().set("HelpCommand.Reload.Cmd","&e/Staff Reload");
			getConfig().set("HelpCommand.Reload.Description","&6Reloads the plugin (And the config)");
			getConfig().set("HelpCommand.Last.Cmd","&e/Staff LastJoin/Exit [Player]");
			getConfig().set("HelpCommand.Last.Description","&6Shows the last join/exit of [Player]");
			getConfig().set("HelpCommand.Get.Cmd","&e/Staff GetCommands/Messages [Player]");
			getConfig().set("HelpCommand.Get.Description","&6Shows the [Player]'s used commands/messages");
			getConfig().set("HelpCommand.Clear.Cmd","&e/Staff ClearCommands/Messages [Player]");
			getConfig().set("HelpCommand.Clear.Description","&6Clears the commands/messages of [Player]");
			getConfig().set("HelpCommand.Hidden.Cmd","&e/Staff Add/RemoveHidden [Player]");
			getConfig().set("HelpCommand.Hidden.Description","&6Set / Unset [Player] as hidden");
		}

		// Teleported and TeleportedToMe are the replies that tpToP and tpToMe send after a move
		// succeeds.
		if(!getConfig().contains("StaffCommand")){
			getConfig().set("StaffCommand.Hover", "&eClick for options!");
			getConfig().set("StaffCommand.ColorOfPlayerNames", "&6");			
			getConfig().set("StaffCommand.Teleported", "&aTeleported to &e{PLAYER}&a!");
			getConfig().set("StaffCommand.TeleportedToMe", "&aTeleported &e{PLAYER} &ato you!");

		}

		// GUI.Enable chooses between the chest menus and the clickable chat lines, both for /staff
		// and for the options menu.
		if(!getConfig().contains("GUI")){
			getConfig().set("GUI.Enable", true);
			getConfig().set("GUI.PlayerNamesColor", "&6");
			getConfig().set("GUI.StaffMenu.Name", "&0Available Staff: {ONLINE}");
			getConfig().set("GUI.StaffMenu.Lore", "&eClick for &a{PLAYER} &estats and options!");
			getConfig().set("GUI.OptionsMenu.Name", "&0{PLAYER}'s Options");
			getConfig().set("GUI.OptionsMenu.SkullLore", "&e{PLAYER}'s &aOptions");
			getConfig().set("GUI.Items.TeleportToName", "&aClick to teleport to {PLAYER}");
			getConfig().set("GUI.Items.GetCommandsName", "&aClick to get &e{PLAYER}'s &asent commands!");
			getConfig().set("GUI.Items.GetMessagesName", "&aClick to get &e{PLAYER}'s &asent messages!");
			getConfig().set("GUI.Items.TeleportToMeName", "&aClick to teleport &e{PLAYER} &ato you!");
			getConfig().set("GUI.Items.ClearCommandsName", "&aClick to clear commands of &e{PLAYER}");
			getConfig().set("GUI.Items.ClearMessagesName", "&aClick to clear messages of &e{PLAYER}");
		}
		
		// These texts are used only when GUI.Enable is false; the GUI section holds the chest
		// texts.
		if(!getConfig().contains("OptionsMenu")){
			getConfig().set("OptionsMenu.PlayerColor", "&6");
			getConfig().set("OptionsMenu.TeleportTo.Name", "&eTeleport");
			getConfig().set("OptionsMenu.TeleportTo.Description", "&aClick to teleport to &e{PLAYER}");
			getConfig().set("OptionsMenu.GetCommands.Name", "&eGet commands");
			getConfig().set("OptionsMenu.GetCommands.Description","&aClick to get &e{PLAYER}'s &asent commands!");
			getConfig().set("OptionsMenu.GetMessages.Name", "&eGet messages");
			getConfig().set("OptionsMenu.GetMessages.Description","&aClick to get &e{PLAYER}'s &asent messages!");
			getConfig().set("OptionsMenu.TeleportToMe.Name","&eTeleport to me");
			getConfig().set("OptionsMenu.TeleportToMe.Description","&aClick to teleport &e{PLAYER} &ato you!");
			getConfig().set("OptionsMenu.ClearCommands.Name","&eClear commands");
			getConfig().set("OptionsMenu.ClearCommands.Description", "&aClick to clear commands of &e{PLAYER}");
			getConfig().set("OptionsMenu.ClearMessages.Name","&eClear messages");
			getConfig().set("OptionsMenu.ClearMessages.Description", "&aClick to clear messages of &e{PLAYER}");
		}
		
		// {ONLINE} is replaced with onlineList.size() at the moment a list or title is built.
		if(!getConfig().contains("Interface")){
			getConfig().set("Interface.Pages", "&ePage {PAGE} of {PAGES}");
			getConfig().set("Interface.topHeader", "&3================================");
			getConfig().set("Interface.UnderTopHeaderMessage", "&aAvailable Staff: {ONLINE}");
			getConfig().set("Interface.bottomHeader", "&3================================");
			getConfig().set("Interface.Commands", "&aCommands:");
			getConfig().set("Interface.CommandsColor", "&6");
			getConfig().set("Interface.Messages", "&aMessages:");
			getConfig().set("Interface.MessagesColor", "&6");			

		}
		

		// These two labels are the only configurable parts of the timestamps written by getDate.
		if(!getConfig().contains("Date")){
			getConfig().set("Date.DAYOFMONTH", "DAY OF MONTH");
			getConfig().set("Date.MONTH", "MONTH");
		}

		// The placeholder is written only when the DATABASE section is missing; player records are
		// later written below DATABASE.Users by name.
		if(!getData().contains("DATABASE")){
			getData().set("DATABASE.Users", "Just see, don't touch!");
		}

		// This key is rewritten on every enable, and saveData then writes database.yml and
		// operations.yml. config.yml is written here only, so edits to it wait for /staff reload.
		getOps().set("INFO", "Don't touch this or your server explodes!");
		// Writes both data files, so the INFO note and the DATABASE entry exist on disk before any
		// player joins.
		this.saveData();
		try {
			saveConfig();
		} catch (Exception e) {
			getLogger().severe("§cCould not save config.yml");
		}
		
		getLogger().info(getConfig().getString("ConsoleMessages.onEnable"));
		// sendStaff makes the menu afresh with the current {ONLINE} count, and onInventoryClick
		// matches this menu by that title.
		staffInv = Bukkit.createInventory(null, 54, getConfig().getString("GUI.StaffMenu.Name").replace("&", "§").replace("{ONLINE}", "" + onlineList.size()));
	}

	@Override
	public void onDisable(){
		// Only logs. No save is needed here, because every change to data or operations is
		// followed by saveData when it is made.
		getLogger().info(getConfig().getString("ConsoleMessages.onDisable"));
	}


	/**
	 * Creates the data folder and both YAML files when they are absent, then loads both into
	 * memory. A failed file creation is only logged, and loading still goes ahead. The loaded
	 * objects stay in use until the server stops. /staff reload does not call this, so hand edits
	 * made to database.yml or operations.yml while the server runs are overwritten by the next
	 * saveData.
	 */
	public void setupDB(Plugin p) {
		dfile = new File(p.getDataFolder(), "database.yml");
		op = new File(p.getDataFolder(), "operations.yml");
		// mkdir creates one folder level only, which is enough when the parent plugins folder
		// already exists.
		if (!p.getDataFolder().exists()) {
			p.getDataFolder().mkdir();
		}
		dfile = new File(p.getDataFolder(), "database.yml");
		op = new File(p.getDataFolder(), "operations.yml");
		if (!dfile.exists()) {
			try {
				dfile.createNewFile();
			} catch (IOException e) {
				Bukkit.getServer().getLogger().severe("§cCould not create database.yml!");
			}
		}
		if (!op.exists()) {
			try {
				op.createNewFile();
			} catch (IOException e) {
				Bukkit.getServer().getLogger().severe("§cCould not create operations.yml!");
			}
		}
		
		data = YamlConfiguration.loadConfiguration(dfile);
		operations = YamlConfiguration.loadConfiguration(op);
	}

	/**
	 * Null until setupDB has run.
	 */
	public FileConfiguration getData() {
		return data;
	}

	/**
	 * Null until setupDB has run. Options.<viewer> entries are read here by the option buttons in
	 * onInventoryClick.
	 */
	public FileConfiguration getOps(){
		return operations;
	}

	/**
	 * Each file is saved independently, so one failed save does not stop the other.
	 */
	public void saveData() {
		// save writes the whole in-memory tree, so each call rewrites the complete file.
		try {
			data.save(dfile);
		} catch (IOException e) {
			Bukkit.getServer().getLogger().severe("§cCould not save database.yml!");
		}
		try {
			operations.save(op);
		} catch (IOException e) {
			Bukkit.getServer().getLogger().severe("§cCould not save operations.yml!");
		
			}
	}
	
	/**
	 * Stamps the current local time with the configured labels plus month, day, hour and minute.
	 * The year is left out, so stamps from different years read alike.
	 */
	public String getDate() {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(new Date());

		int minute = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int day = calendar.get(Calendar.DATE);
		// Calendar.MONTH counts from 0, so 1 is added: March 5 at 14:07 is stored as "MONTH: 3 DAY
		// OF MONTH: 5 - 14:7". The hour runs 0 to 23, and the minute is not zero-padded.
		int month = calendar.get(Calendar.MONTH) + 1;
	
		return getConfig().getString("Date.MONTH") + ": " + month + " " + getConfig().getString("Date.DAYOFMONTH") + ": " + day + " - " + hour + ":" + minute;
	}

	

	
	/**
	 * For sc.member players, adds the name to onlineList, stamps LastJoin and gives Hidden a
	 * default of false when it has no value. Setting a path to null in a Bukkit configuration
	 * removes it, so the LastExit, Commands and Messages lines leave those keys absent. A new
	 * member therefore gets NoInConfig from lastexit until the first quit.
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		if(e.getPlayer().hasPermission("sc.member")){
			// Hidden members are added here as well; only the list rebuilt by /staff reload leaves
			// them out.
			onlineList.add(e.getPlayer().getName());
			getData().set("DATABASE.Users." + p.getName() + ".LastJoin", this.getDate());
			if(!getData().contains("DATABASE.Users." + p.getName() + ".LastExit")){
				getData().set("DATABASE.Users." + p.getName() + ".LastExit", null);
			}
			if(!getData().contains("DATABASE.Users." + p.getName() + ".Commands")){
				getData().set("DATABASE.Users." + p.getName() + ".Commands", null);
			}
			if(!getData().contains("DATABASE.Users." + p.getName() + ".Messages")){
				getData().set("DATABASE.Users." + p.getName() + ".Messages", null);
			}
			if(!getData().contains("DATABASE.Users." + p.getName() + ".Hidden")){
				getData().set("DATABASE.Users." + p.getName() + ".Hidden", false);
			}
			this.saveData();

		}
		// The join message is removed when either the member rule or the Hidden flag holds. The
		// flag is read for any player with a record, so a player who lost sc.member but is still
		// marked Hidden joins silently. getBoolean gives false for a name with no record.
		if((p.hasPermission("sc.member") && getConfig().getBoolean("Functions.HideStaffJoin")) || 
				getData().getBoolean("DATABASE.Users." + p.getName() + ".Hidden")){
			e.setJoinMessage(null); 

		}

	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent e) {
		Player p = e.getPlayer();
		// Keyed on the list, not on the permission, so a member left out of onlineList, such as
		// one hidden during a reload, gets no LastExit stamp.
		if(onlineList.contains(e.getPlayer().getName())){
			onlineList.remove(e.getPlayer().getName());
			getData().set("DATABASE.Users." + p.getName() + ".LastExit", this.getDate());
			this.saveData();
		}
		// Same rule as for joins, using Functions.HideStaffLeave.
		if((p.hasPermission("sc.member") && getConfig().getBoolean("Functions.HideStaffLeave")) || getData().getBoolean("DATABASE.Users." + p.getName() + ".Hidden")){
			e.setQuitMessage(null);
		}
	}

	/**
	 * Bukkit may fire this event off the main server thread, so the message is stored by a task on
	 * the main thread, the one that changes and saves the records everywhere else. It reads the
	 * whole Messages list, appends one entry, writes it back and saves database.yml and
	 * operations.yml.
	 */
	@EventHandler
	public void onChat(AsyncPlayerChatEvent e){
		Player p = e.getPlayer();
		// Created on the chat thread but only filled inside the task. The stored list is read
		// fresh there, so two messages in a row each append to the saved result of the one before.
		List<String> messages = new ArrayList<String>();
		// Operators are stored too, even without sc.member.
		if(p.hasPermission("sc.member") || p.isOp()){
			if(getConfig().getBoolean("Functions.StoreMessages")){
				// A delay of 0 ticks runs the task at the next server tick.
				Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					@Override
					public void run() {
						messages.addAll(getData().getStringList("DATABASE.Users." + p.getName() + ".Messages"));
						messages.add(e.getMessage());
						getData().set("DATABASE.Users." + p.getName() + ".Messages", messages);
						saveData();
					}
				}, 0L);
			}
		}
		
	}

	
	/**
	 * Makes staffInv afresh, then runs once per name in onlineList. In GUI mode it fills staffInv
	 * slot i with that player's head and reopens the menu. Otherwise it sends a clickable name that
	 * runs "/staff options <name>". Only 54 slots exist, so i must stay below 54 in GUI mode.
	 */
	public void sendStaff(Player p){
		// Rebuilt on every call so that the title shows the current {ONLINE} count;
		// onInventoryClick then matches clicks by this new title.
		staffInv = Bukkit.createInventory(null, 54, getConfig().getString("GUI.StaffMenu.Name").replace("&", "§").replace("{ONLINE}", "" + onlineList.size()));
		// With GUI on and nobody listed, the loop never runs, so no menu opens and nothing is
		// sent.
		for(int i = 0; onlineList.size() > i; i++){
			Player t = getServer().getPlayer(onlineList.get(i));
				// The menu is opened on each pass before that pass's head is set. Because the open
				// view shows this same inventory, heads added afterwards still appear in it.
				if(getConfig().getBoolean("GUI.Enable")){
					p.openInventory(staffInv);
					String skullName = getConfig().getString("GUI.PlayerNamesColor").replace("&", "§") + t.getName();
					String skullLore = getConfig().getString("GUI.StaffMenu.Lore").replace("&", "§").replace("{PLAYER}", t.getName());
					// Slot i is the member's position in onlineList, so the first member lands in
					// the top-left slot. For example, three members fill slots 0, 1 and 2.
					createSkull(t.getName(),staffInv, i, skullName, skullLore);
				}else{
					// Text mode prints one clickable name per line. Clicking it runs /staff
					// options <name>, which opens OptionsMenu for that member.
					new FancyMessage(getConfig().getString("StaffCommand.ColorOfPlayerNames").replace("&", "§") + onlineList.get(i)).tooltip(
							getConfig().getString("StaffCommand.Hover").replace("&", "§").replace("{PLAYER}", t.getName())
							).command("/staff options " + t.getName()).send(p);

				}
				if(i >= onlineList.size()){
					break;
				}
		}
	}

	/**
	 * Moves p to t's world and block coordinates, with t's yaw and pitch. Only the integer block
	 * coordinates are kept, so a target standing at x = 10.7 sends p to x = 10.0, the block's
	 * corner. If p has no sc.teleport permission and is not op, nothing is sent.
	 */
	public void tpToP(Player p, Player t){
		int TargetX = t.getLocation().getBlockX();
		int TargetY = t.getLocation().getBlockY();
		int TargetZ = t.getLocation().getBlockZ();
		float TargetYAW = t.getLocation().getYaw();
		float TargetPITCH = t.getLocation().getPitch();
		World TargetW = t.getLocation().getWorld();
		
			
		Location loc = new Location(TargetW, TargetX,TargetY,TargetZ,TargetYAW,TargetPITCH);
		if(p.hasPermission("sc.teleport") || p.isOp()){
			if(p.getName() == t.getName()){
				p.sendMessage(getConfig().getString("Messages.CantTeleportYourself").replace("&", "§"));
			}else{
					p.teleport(loc);
					p.sendMessage(getConfig().getString("StaffCommand.Teleported").replace("&", "§").replace("{PLAYER}", t.getName()));
			}
		}
	}
	
	/**
	 * The reverse of tpToP: t is moved to p, the permission and self checks apply to p, and only p
	 * is told the result.
	 */
	public void tpToMe(Player p, Player t){
		int SenderX = p.getLocation().getBlockX();
		int SenderY = p.getLocation().getBlockY();
		int SenderZ = p.getLocation().getBlockZ();
		float SenderYAW = p.getLocation().getYaw();
		float SenderPITCH = p.getLocation().getPitch();
		World SenderW = p.getLocation().getWorld();
		
			
		// The target is brought to the sender's block position, yaw and pitch.
		Location loc = new Location(SenderW, SenderX,SenderY,SenderZ,SenderYAW,SenderPITCH);
		if(p.hasPermission("sc.teleport") || p.isOp()){
			if(p.getName() == t.getName()){
				p.sendMessage(getConfig().getString("Messages.CantTeleportToYourself").replace("&", "§"));
			}else{
					t.teleport(loc);
					p.sendMessage(getConfig().getString("StaffCommand.TeleportedToMe").replace("&", "§").replace("{PLAYER}", t.getName()));
			}
		}
	}

	/**
	 * Records target as the sender's current choice in operations.yml, then shows the options
	 * either as a 54-slot chest or as clickable chat lines. The sender needs sc.options or op;
	 * otherwise nothing is written or sent.
	 */
	public void OptionsMenu(Player sender, Player target){
		if(sender.hasPermission("sc.options") || sender.isOp()){
			// The buttons of the options menu read the member shown from Options.<viewer>.
			getOps().set("Options." + sender.getName(), target.getName());
			this.saveData();
			if(getConfig().getBoolean("GUI.Enable")){
				// The shared field is replaced here, so after two staff members open menus for
				// different members, only the latest title is matched by clicks.
				optionsMenu = Bukkit.createInventory(null, 54, getConfig().getString("GUI.OptionsMenu.Name").replace("&", "§").replace("{PLAYER}", target.getName()));
				// Slot 0 holds the target's head, and the buttons take slots 20 to 22 and 29 to
				// 31, in the third and fourth rows. onInventoryClick tells the buttons apart only
				// by material, so a material changed here must also be changed there.
				createSkull(target.getName(),optionsMenu,0,getConfig().getString("GUI.PlayerNamesColor").replace("&", "§") + target.getName(),
						getConfig().getString("GUI.OptionsMenu.SkullLore").replace("&", "§").replace("{PLAYER}", target.getName()));
				createDisplay(Material.DOUBLE_PLANT,optionsMenu,20, getConfig().getString("GUI.Items.TeleportToName").replace("&", "§").replace("{PLAYER}",  target.getName()),null);
				createDisplay(Material.COMMAND,optionsMenu,21, getConfig().getString("GUI.Items.GetCommandsName").replace("&", "§").replace("{PLAYER}",  target.getName()),null);
				createDisplay(Material.PAPER,optionsMenu,22, getConfig().getString("GUI.Items.GetMessagesName").replace("&", "§").replace("{PLAYER}",  target.getName()),null);
				createDisplay(Material.RED_MUSHROOM,optionsMenu,29, getConfig().getString("GUI.Items.TeleportToMeName").replace("&", "§").replace("{PLAYER}",  target.getName()),null);
				createDisplay(Material.SPONGE,optionsMenu,30, getConfig().getString("GUI.Items.ClearCommandsName").replace("&", "§").replace("{PLAYER}",  target.getName()),null);
				createDisplay(Material.STAINED_GLASS_PANE,optionsMenu,31, getConfig().getString("GUI.Items.ClearMessagesName").replace("&", "§").replace("{PLAYER}",  target.getName()),null);
				sender.openInventory(optionsMenu);
			}else{
				sender.sendMessage(getConfig().getString("Interface.topHeader").replace("&", "§"));
				// The name line is a heading; each line after it runs the /staff subcommand named
				// in it when clicked.
				new FancyMessage(getConfig().getString("OptionsMenu.PlayerColor").replace("&", "§") + target.getName()).tooltip("").command("").send(sender);
				sender.sendMessage(" ");
				new FancyMessage(
						getConfig().getString("OptionsMenu.TeleportTo.Name").replace("&", "§").replace("{PLAYER}", target.getName())
						).tooltip(
								getConfig().getString("OptionsMenu.TeleportTo.Description").replace("&", "§").replace("{PLAYER}", target.getName())
								).command(
										"/staff tpto " + target.getName()
										).send(sender);
				new FancyMessage(
						getConfig().getString("OptionsMenu.TeleportToMe.Name").replace("&", "§").replace("{PLAYER}", target.getName())
						).tooltip(
								getConfig().getString("OptionsMenu.TeleportToMe.Description").replace("&", "§").replace("{PLAYER}", target.getName())
								).command("/staff tptome " + target.getName()).send(sender);
				new FancyMessage(
						getConfig().getString("OptionsMenu.GetCommands.Name").replace("&", "§").replace("{PLAYER}", target.getName())
						).tooltip(
								getConfig().getString("OptionsMenu.GetCommands.Description").replace("&", "§").replace("{PLAYER}", target.getName())
								).command("/staff getcommands " + target.getName()).send(sender);
				new FancyMessage(
						getConfig().getString("OptionsMenu.GetMessages.Name").replace("&", "§").replace("{PLAYER}", target.getName())
						).tooltip(
								getConfig().getString("OptionsMenu.GetMessages.Description").replace("&", "§").replace("{PLAYER}", target.getName())
								).command("/staff getmessages " + target.getName()).send(sender);
				new FancyMessage(
						getConfig().getString("OptionsMenu.ClearCommands.Name").replace("&", "§").replace("{PLAYER}", target.getName())
						).tooltip(
								getConfig().getString("OptionsMenu.ClearCommands.Description").replace("&", "§").replace("{PLAYER}", target.getName())
								).command("/staff clearcommands " + target.getName()).send(sender);
				new FancyMessage(
						getConfig().getString("OptionsMenu.ClearMessages.Name").replace("&", "§").replace("{PLAYER}", target.getName())
						).tooltip(
								getConfig().getString("OptionsMenu.ClearMessages.Description").replace("&", "§").replace("{PLAYER}", target.getName())
								).command("/staff clearmessages " + target.getName()).send(sender);
				sender.sendMessage(getConfig().getString("Interface.bottomHeader").replace("&", "§"));
			}
		}
	}


	/**
	 * Records the command first, then dispatches on args[0] without regard to case. Subcommands
	 * that end in return true stop the chain. tpto, tptome, options and gui fall through the
	 * remaining checks to the final return true. An unknown subcommand also returns true with no
	 * reply.
	 */
	@Override
	public boolean onCommand(CommandSender s, Command cmd, String label, String args[]){
		// Every subcommand acts as or on a player, so the console is sent the usage.
		if(!(s instanceof Player)){
			return false;
		}
		Player p = (Player)s;
		// Only the command's name is kept, not its arguments, so "/staff tpto <name>" is stored as
		// "staff". This also runs for subcommands started by menu clicks, and the list only
		// shrinks through clearcommands.
		List<String> cmds = new ArrayList<String>();
		if(p.hasPermission("sc.member") || p.isOp()){
			if(getConfig().getBoolean("Functions.StoreCommands")){
				cmds.addAll(getData().getStringList("DATABASE.Users." + p.getName() + ".Commands"));
				cmds.add(cmd.getName());
				getData().set("DATABASE.Users." + p.getName() + ".Commands", cmds);
				this.saveData();
			}
		}
		if(cmd.getName().equalsIgnoreCase("staff")){


			if(args.length == 0){
				if(p.hasPermission("sc.use") || p.isOp()){
					if(getConfig().getBoolean("GUI.Enable")){
						// In GUI mode the header lines are skipped, and sendStaff opens the chest
						// instead.
						sendStaff(p);
					}else{
						p.sendMessage(getConfig().getString("Interface.topHeader").replace("&", "§"));
						// The text-mode list prints the online count first while
						// Functions.UnderTopHeaderMessage is on. With nobody listed, only the
						// NoStaffOnline line appears between the headers.
						if(!onlineList.isEmpty()){
							if(getConfig().getBoolean("Functions.UnderTopHeaderMessage")){
								p.sendMessage(getConfig().getString("Interface.UnderTopHeaderMessage").replace("&", "§").replace("{ONLINE}", "" + onlineList.size()));
							}
							sendStaff(p);
						}else{
							p.sendMessage(getConfig().getString("Messages.NoStaffOnline").replace("&", "§"));
						}
						p.sendMessage(getConfig().getString("Interface.bottomHeader").replace("&", "§"));
					}
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
				}
				return true;
			}
			
			if(args[0].equalsIgnoreCase("tpto")){
				// A missing name and an offline name both give InsuficientArguments; the
				// permission check happens inside tpToP.
				Player t = args.length > 1 ? getServer().getPlayer(args[1]) : null;
				if(t != null){
					tpToP(p, t);
				}else{
					p.sendMessage(getConfig().getString("Messages.InsuficientArguments").replace("&", "§"));
				}
			}
			
			if(args[0].equalsIgnoreCase("tptome")){
				// As with tpto, the permission check happens inside tpToMe.
				Player t = args.length > 1 ? getServer().getPlayer(args[1]) : null;
				if(t != null){
					tpToMe(p, t);
				}else{
					p.sendMessage(getConfig().getString("Messages.InsuficientArguments").replace("&", "§"));
				}
			}
			
			if(args[0].equalsIgnoreCase("options")){
				// The sc.options check happens inside OptionsMenu.
				Player t = args.length > 1 ? getServer().getPlayer(args[1]) : null;
				if(t != null){
					OptionsMenu(p, t);
				}else{
					p.sendMessage(getConfig().getString("Messages.InsuficientArguments").replace("&", "§"));
				}
			}
			
			if(args[0].equalsIgnoreCase("help")){
				// Without sc.help and op, nothing is sent at all, not even the headers.
				if(p.hasPermission("sc.help") || p.isOp()){
					p.sendMessage(getConfig().getString("Interface.topHeader").replace("&", "§"));
					// Only the permissions listed here open the list; the Help line itself is
					// shown to anyone who passes this check.
					if(p.hasPermission("sc.use") || p.hasPermission("sc.reload") || p.hasPermission("sc.lastjoin") || 
							p.hasPermission("sc.lastexit") || p.hasPermission("sc.getcommands") || p.hasPermission("sc.getmessages") || 
							p.hasPermission("sc.clearcommands") || p.hasPermission("sc.clearmessages") || p.isOp()
							){
						if(p.hasPermission("sc.use") || p.isOp()){
							new FancyMessage(getConfig().getString("HelpCommand.Staff.Cmd").replace("&", "§")).tooltip(getConfig().getString("HelpCommand.Staff.Description").replace("&", "§")).text(getConfig().getString("HelpCommand.Staff.Cmd").replace("&", "§")).send(p);
						}
						new FancyMessage(getConfig().getString("HelpCommand.Help.Cmd").replace("&", "§")).tooltip(getConfig().getString("HelpCommand.Help.Description").replace("&", "§")).text(getConfig().getString("HelpCommand.Help.Cmd").replace("&", "§")).send(p);
						if(p.hasPermission("sc.reload") || p.isOp()){
							new FancyMessage(getConfig().getString("HelpCommand.Reload.Cmd").replace("&", "§")).tooltip(getConfig().getString("HelpCommand.Reload.Description").replace("&", "§")).text(getConfig().getString("HelpCommand.Reload.Cmd").replace("&", "§")).send(p);
						}
						if(p.hasPermission("sc.lastjoin") || p.hasPermission("sc.lastexit") || p.isOp()){
							new FancyMessage(getConfig().getString("HelpCommand.Last.Cmd").replace("&", "§")).tooltip(getConfig().getString("HelpCommand.Last.Description").replace("&", "§")).text(getConfig().getString("HelpCommand.Last.Cmd").replace("&", "§")).send(p);
						}
						if(p.hasPermission("sc.getmessages") || p.hasPermission("sc.getcommands") || p.isOp()){
							new FancyMessage(getConfig().getString("HelpCommand.Get.Cmd").replace("&", "§")).tooltip(getConfig().getString("HelpCommand.Get.Description").replace("&", "§")).text(getConfig().getString("HelpCommand.Get.Cmd").replace("&", "§")).send(p);
						}
						if(p.hasPermission("sc.clearmessages") || p.hasPermission("sc.clearcommands") || p.isOp()){
							new FancyMessage(getConfig().getString("HelpCommand.Clear.Cmd").replace("&", "§")).tooltip(getConfig().getString("HelpCommand.Clear.Description").replace("&", "§")).text(getConfig().getString("HelpCommand.Clear.Cmd").replace("&", "§")).send(p);
						}
						if(p.hasPermission("sc.addhidden") || p.hasPermission("sc.removehidden") || p.isOp()){
							new FancyMessage(getConfig().getString("HelpCommand.Hidden.Cmd").replace("&", "§")).tooltip(getConfig().getString("HelpCommand.Hidden.Description").replace("&", "§")).text(getConfig().getString("HelpCommand.Hidden.Cmd").replace("&", "§")).send(p);
						}
					}else{
							p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
						}
					p.sendMessage(getConfig().getString("Interface.bottomHeader").replace("&", "§"));

				}
				return true;
			}

			if(args[0].equalsIgnoreCase("reload")){
				if(p.hasPermission("sc.reload") || p.isOp()){
					// reloadConfig re-reads config.yml only; database.yml and operations.yml stay
					// as held in memory.
					reloadConfig();
					p.sendMessage(getConfig().getString("Messages.ConfigReloaded").replace("&", "§"));
					p.sendMessage(getConfig().getString("Messages.onReloadPlugin").replace("&", "§"));
					this.saveData();
					// The list is cleared now and refilled 20 ticks later, one second at the
					// normal tick rate, so /staff during that second finds nobody. Hidden players
					// are filtered now, while the sc.member check runs when the task fires.
					onlineList.clear();
					for(final Player online : Bukkit.getOnlinePlayers()){
						if(!getData().getBoolean("DATABASE.Users." + online.getName() + ".Hidden")){
							Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
								@Override
								public void run() {
									if(online.hasPermission("sc.member")){
										onlineList.add(online.getName());
									}
								}

							}, 20L);
						}
					}
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
				}
				return true;
			}

			if(args[0].equalsIgnoreCase("lastjoin")){
				if(p.hasPermission("sc.lastjoin") || p.isOp()){
					// args[1] is used as the record key as typed, so the lookup is case sensitive:
					// a record stored as "Builder" is not found for "builder".
					if(args.length > 1 && getData().contains("DATABASE.Users." + args[1] + ".LastJoin")){
						p.sendMessage(getConfig().getString("Messages.GetLastJoin").replace("&", "§").replace("{PLAYER}", args[1]) + " §a"
								+ getData().getString("DATABASE.Users." + args[1] + ".LastJoin"));
					}else{
						p.sendMessage(getConfig().getString("Messages.NoInConfig").replace("&", "§"));
					}
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
				}
				return true;
			}
			if(args[0].equalsIgnoreCase("lastexit")){
				if(p.hasPermission("sc.lastexit") || p.isOp()){
					// LastExit exists only after a member has quit once while listed.
					if(args.length > 1 && getData().contains("DATABASE.Users." + args[1] + ".LastExit")){
						p.sendMessage(getConfig().getString("Messages.GetLastExit").replace("&", "§").replace("{PLAYER}", args[1]) + " §a"
								+ getData().getString("DATABASE.Users." + args[1] + ".LastExit"));
					}else{
						p.sendMessage(getConfig().getString("Messages.NoInConfig").replace("&", "§"));
					}
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
				}
				return true;
			}
			if(args[0].equalsIgnoreCase("getcommands")){
				if(p.hasPermission("sc.getcommands") || p.isOp()){
					if(args.length > 1 && getData().contains("DATABASE.Users." + args[1] + ".Commands")){
						p.sendMessage(getConfig().getString("Interface.topHeader").replace("&", "§"));
						p.sendMessage(getConfig().getString("Interface.Commands").replace("&", "§"));
						// The list is sent through List.toString after the colour code, so two
						// entries appear on one line as "[staff, staff]".
						p.sendMessage(getConfig().getString("Interface.CommandsColor").replace("&", "§") + 
								getData().getStringList("DATABASE.Users." + args[1] + ".Commands"));
						p.sendMessage(getConfig().getString("Interface.bottomHeader").replace("&", "§"));
					}else{
						p.sendMessage(getConfig().getString("Messages.NoInConfig").replace("&", "§"));
					}
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
				}
				return true;
			}

			if(args[0].equalsIgnoreCase("getmessages")){
				if(p.hasPermission("sc.getmessages") || p.isOp()){
					if(args.length > 1 && getData().contains("DATABASE.Users." + args[1] + ".Messages")){
						p.sendMessage(getConfig().getString("Interface.topHeader").replace("&", "§"));
						p.sendMessage(getConfig().getString("Interface.Messages").replace("&", "§"));
						// All stored messages share one chat line in the same bracketed form.
						p.sendMessage(getConfig().getString("Interface.MessagesColor").replace("&", "§") + 
								getData().getStringList("DATABASE.Users." + args[1] + ".Messages"));
						p.sendMessage(getConfig().getString("Interface.bottomHeader").replace("&", "§"));

					}else{
						p.sendMessage(getConfig().getString("Messages.NoInConfig").replace("&", "§"));

					}
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));

				}
				return true;
			}
			
			if(args[0].equalsIgnoreCase("clearcommands")){
				if(p.hasPermission("sc.clearcommands") || p.isOp()){
					if(args.length < 2){
						p.sendMessage(getConfig().getString("Messages.InsuficientArguments").replace("&", "§"));
						return true;
					}
					// No record check is made, so clearing an unknown name creates
					// DATABASE.Users.<name> with an empty list. After that, addhidden finds the
					// name and getcommands prints "[]".
					getData().set("DATABASE.Users." + args[1] + ".Commands", voidList);
					this.saveData();
					p.sendMessage(getConfig().getString("Messages.onClearList").replace("&", "§"));
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
				}
				return true;
			}
			
			if(args[0].equalsIgnoreCase("clearmessages")){
				if(p.hasPermission("sc.clearmessages") || p.isOp()){
					if(args.length < 2){
						p.sendMessage(getConfig().getString("Messages.InsuficientArguments").replace("&", "§"));
						return true;
					}
					// Works as clearcommands does; here the reply is sent before the save, which
					// changes nothing in the result.
					getData().set("DATABASE.Users." + args[1] + ".Messages", voidList);
					p.sendMessage(getConfig().getString("Messages.onClearList").replace("&", "§"));
					this.saveData();
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
				}
				return true;
			}
			
			// The record must already exist under the exact name given. The flag takes effect on
			// the member's next join or quit and at the next reload, and the name stays in the
			// current onlineList.
			if(args[0].equalsIgnoreCase("addhidden")){
				if(p.hasPermission("sc.addhidden") || p.isOp()){
					if(args.length > 1 && !args[1].isEmpty()){
						if(getData().contains("DATABASE.Users." + args[1])){
							getData().set("DATABASE.Users." + args[1] + ".Hidden", true);
							this.saveData();
							p.sendMessage(getConfig().getString("Messages.SuccessfullyHidden").replace("&", "§").replace("{PLAYER}", args[1]));
						}else{
							p.sendMessage(getConfig().getString("Messages.NoInConfig").replace("&", "§"));

						}
					}else{
						p.sendMessage(getConfig().getString("Messages.InsuficientArguments").replace("&", "§"));
					}
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
				}
				return true;
			}
			
			// A name left out by a reload while hidden comes back into onlineList on the member's
			// next join or the next reload.
			if(args[0].equalsIgnoreCase("removehidden")){
				if(p.hasPermission("sc.removehidden") || p.isOp()){
					if(args.length > 1 && !args[1].isEmpty()){
						if(getData().contains("DATABASE.Users." + args[1])){
							getData().set("DATABASE.Users." + args[1] + ".Hidden", false);
							this.saveData();
							p.sendMessage(getConfig().getString("Messages.SuccessfullyUnhidden").replace("&", "§").replace("{PLAYER}", args[1]));
						}else{
							p.sendMessage(getConfig().getString("Messages.NoInConfig").replace("&", "§"));
						}
					}else{
						p.sendMessage(getConfig().getString("Messages.InsuficientArguments").replace("&", "§"));
					}
				}else{
					p.sendMessage(getConfig().getString("Messages.NoPermission").replace("&", "§"));
				}
				return true;
			}
			
			if(args[0].equalsIgnoreCase("gui")){
				// Opens whatever staffInv holds, as built by onEnable or the last sendStaff call,
				// so its heads and count can be out of date.
				p.openInventory(staffInv);
			}
			return true;
		}
		
		
		return false;
	}
	
	
	/**
	 * A head in the staff menu opens that member's options directly. A button in the options menu
	 * runs the matching subcommand as the clicker, so it passes through onCommand and its
	 * permission checks.
	 */
	@EventHandler
	public void onInventoryClick(InventoryClickEvent event){
		Player player = (Player) event.getWhoClicked();
		ItemStack clicked = event.getCurrentItem();
		Inventory inventory = event.getInventory();

		// Both menus are recognised only by their title, so a player-made inventory with the same
		// title is handled here too. A head in the staff menu names its member by its skull owner;
		// the buttons read back Options.<clicker> from operations.yml, as written by OptionsMenu.
		if (inventory.getName().equals(staffInv.getName())) {
			if (clicked != null && clicked.getType() == Material.SKULL_ITEM) {
				// getOwner gives the name set by createSkull. getPlayer returns null once that
				// member has gone offline, and then the menu only closes.
				Player target = Bukkit.getServer().getPlayer(((SkullMeta) clicked.getItemMeta()).getOwner());
				event.setCancelled(true);
				player.closeInventory();
				if(target != null && (player.hasPermission("sc.options") || player.isOp())){
					OptionsMenu(player, target);
				}
			}
			
			// A click on an empty slot or outside the menu closes it.
			if(clicked == null || clicked.getType() == Material.AIR){
				player.closeInventory();
			}
		}

		// optionsMenu is null until an options menu has been opened in GUI mode, and clicks
		// without an item are ignored here.
		if (optionsMenu != null && clicked != null && inventory.getName().equals(optionsMenu.getName())) {
			// Cancelling keeps the head in the menu instead of letting the player take it.
			if (clicked.getType() == Material.SKULL_ITEM) {				
				event.setCancelled(true);
			}
			
			// player.chat with a leading '/' runs the text as a command, so the click is also
			// stored as a command. The target name comes from Options.<clicker>.
			if(clicked.getType() == Material.DOUBLE_PLANT){
				String t = getOps().getString("Options." +player.getName());
				player.chat("/staff tpto " + t);
				event.setCancelled(true);
				player.closeInventory();
			}
			
			if(clicked.getType() == Material.COMMAND){
				String t = getOps().getString("Options." +player.getName());
				player.chat("/staff getcommands " + t);
				event.setCancelled(true);
				player.closeInventory();
			}
			
			if(clicked.getType() == Material.PAPER){
				String t = getOps().getString("Options." +player.getName());
				player.chat("/staff getmessages " + t);
				event.setCancelled(true);
				player.closeInventory();
			}
			
			if(clicked.getType() == Material.RED_MUSHROOM){
				String t = getOps().getString("Options." +player.getName());
				player.chat("/staff tptome " + t);
				event.setCancelled(true);
				player.closeInventory();
			}
			
			if(clicked.getType() == Material.SPONGE){
				String t = getOps().getString("Options." +player.getName());
				player.chat("/staff clearcommands " + t);
				event.setCancelled(true);
				player.closeInventory();
			}
			
			if(clicked.getType() == Material.STAINED_GLASS_PANE){
				String t = getOps().getString("Options." +player.getName());
				player.chat("/staff clearmessages " + t);
				event.setCancelled(true);
				player.closeInventory();
			}

		}
	}

	
	/**
	 * Places one item of the material in Slot with the given display name and a one-entry lore
	 * list holding lore as passed. Slot must lie within the inventory's size.
	 */
	public static void createDisplay(Material material, Inventory inv, int Slot, String name, String lore){
		ItemStack item = new ItemStack(material);
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(name);
		ArrayList<String> Lore = new ArrayList<String>();
		Lore.add(lore);
		meta.setLore(Lore);
		item.setItemMeta(meta);
		inv.setItem(Slot, item);
	}

	public static void createSkull(String owner, Inventory inv, int Slot, String name, String lore){
		// The damage value is the ordinal of SkullType.PLAYER, which selects the player-head form
		// of the skull item.
		ItemStack skull = new ItemStack(Material.SKULL_ITEM, 1, (short)SkullType.PLAYER.ordinal());
		SkullMeta skullmeta = (SkullMeta) skull.getItemMeta();
		skullmeta.setDisplayName(name);
		ArrayList<String> Lore = new ArrayList<String>();
		Lore.add(lore);
		skullmeta.setLore(Lore);
		// The owner name both gives the head its skin and lets onInventoryClick find the member
		// again through getOwner.
		skullmeta.setOwner(owner);
		skull.setItemMeta(skullmeta);
		inv.setItem(Slot, skull);
	}
	
}

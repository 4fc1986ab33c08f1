// Stand-in for a Bukkit server: it loads the plug-in named by plugin.yml, calls its event handlers,
// hands it its commands, runs its delayed tasks by a tick clock, and keeps the online players.
// It is its own plugin manager and scheduler. What it shows goes to one PrintStream.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final File folder;
	private final PrintStream out;
	private final Logger logger = Logger.getAnonymousLogger();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final List<Object[]> tasks = new ArrayList<Object[]>();
	private long clock;
	private JavaPlugin plugin;
	private Map<String, Map<String, Object>> commands;

	/** A server in folder; its plug-ins' data goes under folder/plugins. */
	public Server(File folder, PrintStream out){
		this.folder = folder;
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler(){
			@Override
			public void publish(LogRecord record){
				String from = record.getLoggerName() == null ? "" : "[" + record.getLoggerName() + "] ";
				print("[" + record.getLevel() + "] " + from + record.getMessage());
			}

			@Override
			public void flush(){
			}

			@Override
			public void close(){
			}
		});
		Bukkit.server = this;
	}

	public void print(String line){
		out.println(line);
	}

	/** Makes the main class that plugin.yml names and enables it. */
	@SuppressWarnings("unchecked")
	public JavaPlugin load() throws Exception {
		Map<String, Object> description;
		try(InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")){
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		File plugins = new File(folder, "plugins");
		plugins.mkdirs();
		plugin.init(name, new File(plugins, name));
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		guard("enabling " + name, () -> plugin.onEnable());
		return plugin;
	}

	public void disable(){
		guard("disabling", () -> plugin.onDisable());
	}

	/** Runs a piece of plug-in code; what it throws is printed and the server goes on. */
	private void guard(String what, Runnable code){
		try{
			code.run();
		}catch(RuntimeException e){
			logger.severe("Error " + what + ": " + e);
		}
	}

	public Server getPluginManager(){
		return this;
	}

	public void registerEvents(Listener listener, Plugin plugin){
		listeners.add(listener);
	}

	/** Calls each @EventHandler method whose parameter takes this event. */
	public void callEvent(Object event){
		for(Listener listener : listeners){
			for(Method method : listener.getClass().getMethods()){
				if(method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)){
					guard("passing " + event.getClass().getSimpleName(), () -> {
						try{
							method.invoke(listener, event);
						}catch(InvocationTargetException e){
							throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
						}catch(IllegalAccessException e){
							throw new IllegalStateException(e);
						}
					});
				}
			}
		}
	}

	public Logger getLogger(){
		return logger;
	}

	public Player getPlayer(String name){
		return name == null ? null : players.get(name.toLowerCase());
	}

	public Collection<Player> getOnlinePlayers(){
		return new ArrayList<Player>(players.values());
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay){
		tasks.add(new Object[]{clock + delay, task});
		return tasks.size();
	}

	/** Moves the clock on, running each delayed task once its tick has come. */
	public void tick(long ticks){
		clock += ticks;
		for(Object[] task : new ArrayList<Object[]>(tasks)){
			if((Long) task[0] <= clock){
				tasks.remove(task);
				guard("running a task", (Runnable) task[1]);
			}
		}
	}

	public void join(Player player){
		players.put(player.getName().toLowerCase(), player);
		PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game");
		callEvent(event);
		if(event.getJoinMessage() != null){
			print(event.getJoinMessage());
		}
	}

	public void quit(Player player){
		PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
		callEvent(event);
		players.remove(player.getName().toLowerCase());
		if(event.getQuitMessage() != null){
			print(event.getQuitMessage());
		}
	}

	/** "/label args..." runs a command of the plug-in; other text fires the chat event and is shown. */
	public void chat(Player player, String text){
		if(!text.startsWith("/")){
			callEvent(new AsyncPlayerChatEvent(player, text));
			print("<" + player.getName() + "> " + text);
			return;
		}
		dispatch(player, text.substring(1));
	}

	/** Runs "label args..." as the sender's command; one that returns false sends its usage. */
	public void dispatch(CommandSender sender, String text){
		String[] words = text.split(" ");
		for(String command : commands.keySet()){
			if(command.equalsIgnoreCase(words[0])){
				guard("executing /" + text, () -> {
					if(!plugin.onCommand(sender, new Command(command), words[0], Arrays.copyOfRange(words, 1, words.length))){
						sender.sendMessage("" + commands.get(command).get("usage"));
					}
				});
				return;
			}
		}
		sender.sendMessage("Unknown command.");
	}
}

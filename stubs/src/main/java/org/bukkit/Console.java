// Stand-in for a Bukkit server's console: starts the stand-in server in the working directory with
// the plug-in of plugin.yml, and reads its lines from standard input until "stop" or their end.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class Console {

	private final Server server;
	private final CommandSender sender = new CommandSender(){
		@Override
		public String getName(){
			return "CONSOLE";
		}

		@Override
		public boolean hasPermission(String permission){
			return true;
		}

		@Override
		public boolean isOp(){
			return true;
		}

		@Override
		public void sendMessage(String message){
			server.print("CONSOLE: " + message);
		}
	};

	public Console(Server server){
		this.server = server;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		server.load();
		Console console = new Console(server);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for(String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()){
			console.run(line);
		}
		server.disable();
	}

	/**
	 * join name x y z [op] [permission ...], quit name, chat name text..., click name slot (one
	 * below 0 is outside the window), inv name, tick n, /command ... as the console; "stop" ends
	 * the session. Tasks that are due run after each line, as the server's next tick would.
	 */
	public void run(String line){
		String[] w = line.trim().split("\\s+");
		Player player = w.length > 1 ? server.getPlayer(w[1]) : null;
		try{
			if(w[0].equals("join") && w.length >= 5){
				boolean op = w.length > 5 && w[5].equals("op");
				Location at = new Location(new World("world"), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0, 0);
				server.join(new Player(server, w[1], at, op, new HashSet<String>(Arrays.asList(w).subList(op ? 6 : 5, w.length))));
			}else if(w[0].equals("tick") && w.length == 2){
				server.tick(Long.parseLong(w[1]));
			}else if(w[0].equals("stop")){
				server.disable();
			}else if(w[0].startsWith("/")){
				server.dispatch(sender, line.trim().substring(1));
			}else if(player == null){
				server.print(w.length > 1 ? w[1] + " is not online" : "Unknown line: " + line);
			}else if(w[0].equals("quit")){
				server.quit(player);
			}else if(w[0].equals("chat") && w.length > 2){
				player.chat(line.trim().split("\\s+", 3)[2]);
			}else if(w[0].equals("click") && w.length == 3 && player.getOpenInventory() != null){
				Inventory inventory = player.getOpenInventory();
				int slot = Integer.parseInt(w[2]);
				InventoryClickEvent event = new InventoryClickEvent(player, inventory, slot < 0 ? null : inventory.getItem(slot));
				server.callEvent(event);
				if(!event.isCancelled() && slot >= 0){
					inventory.setItem(slot, null);
				}
			}else if(w[0].equals("inv") && player.getOpenInventory() != null){
				Inventory inventory = player.getOpenInventory();
				server.print(player.getName() + " sees \"" + inventory.getName() + "\"");
				for(int slot = 0; slot < inventory.getSize(); slot++){
					ItemStack item = inventory.getItem(slot);
					if(item.getType() != Material.AIR){
						String owner = item.getItemMeta() instanceof SkullMeta ? " owner " + ((SkullMeta) item.getItemMeta()).getOwner() : "";
						server.print("  " + slot + " " + item.getType() + " \"" + item.getItemMeta().getDisplayName() + "\" " + item.getItemMeta().getLore() + owner);
					}
				}
			}else{
				server.print(w[0].equals("click") || w[0].equals("inv") ? w[1] + " has no inventory open" : "Unknown line: " + line);
			}
		}catch(NumberFormatException | IndexOutOfBoundsException e){
			server.print("Bad number in: " + line);
		}
		server.tick(0);
	}
}

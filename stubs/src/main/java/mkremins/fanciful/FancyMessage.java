// Stand-in for the Fanciful chat library: one chat part with its text, hover text and the command
// a click runs, handed to the player as chat JSON.
package mkremins.fanciful;

import org.bukkit.entity.Player;

import com.google.gson.JsonObject;

public class FancyMessage {

	private final JsonObject part = new JsonObject();

	public FancyMessage(String text){
		text(text);
	}

	public FancyMessage text(String text){
		part.addProperty("text", text);
		return this;
	}

	public FancyMessage tooltip(String text){
		return event("hoverEvent", "show_text", text);
	}

	public FancyMessage command(String command){
		return event("clickEvent", "run_command", command);
	}

	private FancyMessage event(String name, String action, String value){
		JsonObject event = new JsonObject();
		event.addProperty("action", action);
		event.addProperty("value", value);
		part.add(name, event);
		return this;
	}

	public void send(Player player){
		player.sendJsonMessage(part.toString());
	}
}

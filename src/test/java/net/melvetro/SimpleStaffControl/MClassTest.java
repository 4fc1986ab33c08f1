/*
 * Starts the stub Server in a temporary folder with everything it prints captured, then drives the
 * SimpleStaffControl plug-in through Console lines and checks the printed text and the YAML files
 * it writes under plugins/SimpleStaffControl. Each test gets a new server from start, and run
 * returns only the output of its own lines. restartWith stops the server, edits config.yml on disk
 * and calls start again, so the plug-in reads the edited file when it is enabled.
 */
package net.melvetro.SimpleStaffControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.bukkit.Console;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the stand-in server with console lines, as a server admin would. */
public class MClassTest {

	/**
	 * A fresh root per test, so config.yml, database.yml and operations.yml never carry over from
	 * another test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Server prints log records, player messages, join/quit lines and teleports to this one
	 * stream, so assertions compare against the whole transcript.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Console console;

	@Before
	public void start() throws Exception {
		// onlineList is static and outlives each Server object, so it is emptied before a new
		// server enables the plug-in, including on a restart.
		MClass.onlineList.clear();
		// The Server constructor points Bukkit's static server at this instance, and load enables
		// the plug-in, whose startup log stays in out until the first run.
		Server server = new Server(folder.getRoot(), new PrintStream(out, true, "UTF-8"));
		server.load();
		console = new Console(server);
	}

	/** Runs console lines and returns what they printed. */
	private String run(String... lines){
		// Without the reset, each result would also hold the output of earlier lines.
		out.reset();
		for(String line : lines){
			// Console.run ticks the clock by 0 after each line, so tasks that are already due run
			// before the next line.
			console.run(line);
		}
		// Decoded as UTF-8 because the colour sign § is more than one byte in the captured stream.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private File file(String name){
		return new File(folder.getRoot(), "plugins/SimpleStaffControl/" + name);
	}

	private FileConfiguration load(String name){
		return YamlConfiguration.loadConfiguration(file(name));
	}

	/**
	 * Changes only the file on disk; the running plug-in sees the change only after a reload or a
	 * restart.
	 */
	private void edit(String path, Object value) throws IOException {
		FileConfiguration config = load("config.yml");
		config.set(path, value);
		config.save(file("config.yml"));
	}

	/** Stops the server, sets a key of config.yml and starts it again. */
	private void restartWith(String path, Object value) throws Exception {
		// Stopping first and editing afterwards means the new server started next loads the edited
		// file, and the players of the old server are gone.
		run("stop");
		edit(path, value);
		start();
	}

	@Test
	public void enableWritesFilesAndStopDisables() throws IOException {
		// Read straight from out because run has not reset it yet, so it still holds what enabling
		// logged.
		assertTrue(out.toString("UTF-8").contains("[INFO] [SimpleStaffControl] Simple StaffControl was successfully enabled!"));
		for(String section : Arrays.asList("Functions", "ConsoleMessages", "Messages", "HelpCommand", "StaffCommand", "GUI", "OptionsMenu", "Interface", "Date")){
			assertTrue(section, load("config.yml").contains(section));
		}
		assertEquals("Just see, don't touch!", load("database.yml").getString("DATABASE.Users"));
		assertTrue(load("operations.yml").contains("INFO"));
		assertTrue(run("stop").contains("Simple StaffControl was successfully disabled!"));
	}

	@Test
	public void staffJoinAndQuitAreRecordedAndHidden(){
		// Expects no output because Bob holds sc.member: Server.join prints the join line only
		// when the join message is still non-null after the event.
		assertEquals("", run("join Bob 0 64 0 sc.member"));
		assertTrue(load("database.yml").contains("DATABASE.Users.Bob.LastJoin"));
		// The stub's getBoolean gives false for a missing key too, so this holds whether Hidden is
		// absent or false.
		assertFalse(load("database.yml").getBoolean("DATABASE.Users.Bob.Hidden"));
		assertEquals("", run("quit Bob"));
		assertTrue(load("database.yml").contains("DATABASE.Users.Bob.LastExit"));
		// Carl has no permissions, so the default join and quit lines appear.
		assertEquals("Carl joined the game\nCarl left the game\n", run("join Carl 0 64 0", "quit Carl"));
	}

	@Test
	public void hiddenPlayersAreHiddenUntilRemoved(){
		run("join Admin 0 64 0 op");
		// Dan has no record yet; the test expects the refusal here and success after clearcommands
		// has run on his name.
		assertTrue(run("chat Admin /staff addhidden Dan").contains("§cThat's not in the config!"));
		assertTrue(run("chat Admin /staff addhidden").contains("§cInsuficient or Incorrect Arguments!"));
		run("chat Admin /staff clearcommands Dan");
		assertTrue(run("chat Admin /staff addhidden Dan").contains("§eDan §awas successfully hidden!"));
		// A hidden player gets no join or quit line, even without any permission.
		assertEquals("", run("join Dan 0 64 0", "quit Dan"));
		assertTrue(run("chat Admin /staff removehidden Dan").contains("§eDan §awas successfully unhidden!"));
		assertEquals("Dan joined the game\n", run("join Dan 0 64 0"));
		// Dan is still online from the previous line and lacks permission.
		assertTrue(run("chat Dan /staff removehidden Dan").contains("§cYou don't have permission to do this!"));
	}

	@Test
	public void staffChatAndCommandsAreStored(){
		// Carl's chat is not recorded, and for Bob's command only the label "staff" is kept, not
		// "help".
		run("join Bob 0 64 0 sc.member", "join Carl 0 64 0", "chat Bob hi", "chat Carl yo", "chat Bob /staff help");
		FileConfiguration data = load("database.yml");
		assertEquals(Collections.singletonList("hi"), data.getStringList("DATABASE.Users.Bob.Messages"));
		assertEquals(Collections.singletonList("staff"), data.getStringList("DATABASE.Users.Bob.Commands"));
		assertFalse(data.contains("DATABASE.Users.Carl"));
	}

	@Test
	public void textListShowsClickableStaff() throws Exception {
		// With the GUI off, /staff prints a text list instead of opening an inventory.
		restartWith("GUI.Enable", false);
		run("join Viewer 0 64 0 sc.use", "join Carl 0 64 0");
		assertEquals("Viewer: §3================================\nViewer: §cNo staff available.\nViewer: §3================================\n", run("chat Viewer /staff"));
		// An op counts as staff because the stub's hasPermission returns true for any op.
		run("join Alice 0 64 0 op");
		String list = run("chat Viewer /staff");
		assertTrue(list.contains("Viewer: §aAvailable Staff: 1\n"));
		// Key order is text, hoverEvent, clickEvent, the order in which FancyMessage adds them.
		assertTrue(list.contains("\"text\":\"§6Alice\",\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"§eClick for options!\"},\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/staff options Alice\"}"));
		assertTrue(run("chat Carl /staff").contains("Carl: §cYou don't have permission to do this!"));
	}

	@Test
	public void textOptionsOfferEachSubcommand() throws Exception {
		restartWith("GUI.Enable", false);
		run("join Alice 0 64 0 op", "join Bob 0 64 0 sc.member");
		String options = run("chat Alice /staff options Bob");
		for(String sub : Arrays.asList("tpto", "tptome", "getcommands", "getmessages", "clearcommands", "clearmessages")){
			assertTrue(sub, options.contains("\"value\":\"/staff " + sub + " Bob\""));
		}
	}

	@Test
	public void guiShowsHeadsOfOnlineStaff(){
		// The GUI is on by default; Alice (op) and Bob fill slots 0 and 1 in join order, and Carl
		// is left out.
		run("join Alice 0 64 0 op", "join Bob 0 64 0 sc.member", "join Carl 0 64 0", "chat Alice /staff");
		String alice = "  0 SKULL_ITEM \"§6Alice\" [§eClick for §aAlice §estats and options!] owner Alice\n";
		String menu = "Alice sees \"§0Available Staff: 2\"\n" + alice
				+ "  1 SKULL_ITEM \"§6Bob\" [§eClick for §aBob §estats and options!] owner Bob\n";
		assertEquals(menu, run("inv Alice"));
		run("click Alice 1");
		assertEquals(menu, run("chat Alice /staff gui", "inv Alice"));
		// A negative slot makes Console pass a null item; the test expects the list to close.
		assertEquals("Alice has no inventory open\n", run("click Alice -999", "inv Alice"));
		// Bob quits while the list is open, so clicking his stale head in slot 1 is expected to
		// close the menu.
		assertEquals("Alice has no inventory open\n", run("chat Alice /staff", "quit Bob", "click Alice 1", "inv Alice"));
		assertEquals("Alice sees \"§0Available Staff: 1\"\n" + alice, run("chat Alice /staff", "inv Alice"));
	}

	@Test
	public void optionsButtonsRunTheirSubcommands(){
		// Bob stands at 10.7 70 -3.2; the teleports below land on his block position,
		// floor(10.7)=10 and floor(-3.2)=-4, giving 10.0 70.0 -4.0.
		run("join Alice 0 64 0 op", "join Bob 10.7 70 -3.2 sc.member", "join Carol 0 64 0 sc.member", "chat Bob hi", "chat Bob /staff");
		// Slot and the text its button prints: 20 tpto, 21 getcommands, 22 getmessages, 29 tptome,
		// 30 clearcommands, 31 clearmessages.
		String[][] buttons = {
				{"20", "Alice is now at world 10.0 70.0 -4.0 0.0 0.0\nAlice: §aTeleported to §eBob§a!"},
				{"21", "Alice: §6[staff]"},
				{"22", "Alice: §6[hi]"},
				{"29", "Bob is now at world 10.0 70.0 -4.0 0.0 0.0\nAlice: §aTeleported §eBob §ato you!"},
				{"30", "Alice: §aList successfully cleared!"},
				{"31", "Alice: §aList successfully cleared!"}};
		for(String[] button : buttons){
			// Each button reopens Bob's menu via the list, since a click can change or close the
			// open inventory.
			run("chat Alice /staff", "click Alice 1");
			assertTrue(run("inv Alice").startsWith("Alice sees \"§0Bob's Options\""));
			assertTrue(button[0], run("click Alice " + button[0]).contains(button[1]));
		}
		FileConfiguration data = load("database.yml");
		assertTrue(data.getStringList("DATABASE.Users.Bob.Commands").isEmpty());
		assertTrue(data.getStringList("DATABASE.Users.Bob.Messages").isEmpty());
		// Only Bob's chat line prints; the test expects the options menu to stay open after the
		// outside click, so slot 22 below still reads Bob's stored messages after he quit.
		assertEquals("<Bob> bye\n", run("chat Bob bye", "chat Alice /staff options Bob", "click Alice -999", "quit Bob"));
		assertTrue(run("click Alice 22").contains("Alice: §6[bye]"));
	}

	@Test
	public void typedOptionsOpenTheNamedMembersMenu(){
		run("join Alice 0 64 0 op", "join Bob 10 70 10 sc.member", "join Carol 0 64 0 sc.member", "chat Alice /staff options Bob");
		// A typed options command opens the same menu, with Bob's head in slot 0.
		assertTrue(run("inv Alice").startsWith("Alice sees \"§0Bob's Options\"\n  0 SKULL_ITEM \"§6Bob\" [§eBob's §aOptions] owner Bob\n"));
		assertTrue(run("click Alice 20").contains("Alice: §aTeleported to §eBob§a!"));
		assertEquals("Alice: §cInsuficient or Incorrect Arguments!\n", run("chat Alice /staff options Nobody"));
	}

	@Test
	public void helpListsAnEntryPerPermission(){
		// Helper (sc.reload) sees only Reload and Help; Timer (sc.lastexit) also sees
		// LastJoin/Exit; Newbie with only sc.help is refused; Guest gets no output.
		run("join Helper 0 64 0 sc.help sc.reload", "join Timer 0 64 0 sc.help sc.lastexit", "join Newbie 0 64 0 sc.help", "join Guest 0 64 0");
		String help = run("chat Helper /staff help");
		assertTrue(help.contains("\"text\":\"§e/Staff Reload\""));
		assertTrue(help.contains("\"text\":\"§e/Staff Help\""));
		assertFalse(help.contains("\"text\":\"§e/Staff\""));
		assertFalse(help.contains("LastJoin/Exit"));
		assertTrue(run("chat Timer /staff help").contains("\"text\":\"§e/Staff LastJoin/Exit [Player]\""));
		assertTrue(run("chat Newbie /staff help").contains("Newbie: §cYou don't have permission to do this!"));
		assertEquals("", run("chat Guest /staff help"));
		assertTrue(run("/staff help").startsWith("CONSOLE: /staff [help|reload|"));
	}

	@Test
	public void reloadRebuildsTheListWithoutHiddenPlayers() throws Exception {
		// Bob is hidden before the reload, so the rebuilt list leaves him out.
		restartWith("GUI.Enable", false);
		run("join Alice 0 64 0 op", "join Bob 0 64 0 sc.member", "join Carl 0 64 0 sc.member", "chat Alice /staff addhidden Bob");
		assertTrue(run("chat Alice /staff reload").contains("Alice: §aSuccessfully reloaded!"));
		// Nineteen ticks are one short of the rebuild, so the list is still empty.
		assertTrue(run("tick 19", "chat Alice /staff").contains("§cNo staff available."));
		// The twentieth tick makes the rebuild due, giving Alice and Carl, which is 2.
		String list = run("tick 1", "chat Alice /staff");
		assertTrue(list.contains("§aAvailable Staff: 2"));
		assertTrue(list.contains("/staff options Carl"));
		assertFalse(list.contains("/staff options Bob"));
	}

	@Test
	public void reloadTakesEditsOfConfigYml() throws Exception {
		restartWith("GUI.Enable", false);
		// Edited while the server runs; the check at the end shows the reload keeps the edit.
		edit("Functions.UnderTopHeaderMessage", false);
		run("join Alice 0 64 0 op", "chat Alice hi");
		assertTrue(run("chat Alice /staff reload").startsWith("Alice: §aConfig successfully reloaded!\n"));
		assertFalse(run("tick 20", "chat Alice /staff").contains("Available Staff"));
		assertFalse(load("config.yml").getBoolean("Functions.UnderTopHeaderMessage"));
	}

	@Test
	public void recordsAreLookedUpByName(){
		run("join Alice 0 64 0 op", "join Bob 0 64 0 sc.member", "join Carl 0 64 0 sc.member", "quit Bob");
		Calendar now = Calendar.getInstance();
		// MONTH counts from 0, hence the +1; DATE is the day of the month.
		String date = "MONTH: " + (now.get(Calendar.MONTH) + 1) + " DAY OF MONTH: " + now.get(Calendar.DATE) + " - ";
		assertTrue(run("chat Alice /staff lastjoin Bob").contains("Alice: §aLast Join of Bob: §a" + date));
		assertTrue(run("chat Alice /staff lastexit Bob").contains("Alice: §aLast Exit of Bob: §aMONTH: "));
		// For each lookup, an unknown or missing name is reported as not in the config, and Carl
		// (sc.member only) is refused.
		for(String sub : Arrays.asList("lastjoin", "lastexit", "getcommands", "getmessages")){
			assertTrue(sub, run("chat Alice /staff " + sub + " Nobody").contains("§cThat's not in the config!"));
			assertEquals(sub, "Alice: §cThat's not in the config!\n", run("chat Alice /staff " + sub));
			assertTrue(sub, run("chat Carl /staff " + sub + " Bob").contains("§cYou don't have permission to do this!"));
		}
		assertTrue(run("chat Carl /staff clearcommands Bob").contains("§cYou don't have permission to do this!"));
		String wrong = "Alice: §cInsuficient or Incorrect Arguments!\n";
		// The clear commands with no name give the argument error, unlike the lookups above.
		assertEquals(wrong + wrong, run("chat Alice /staff clearcommands", "chat Alice /staff clearmessages"));
	}

	@Test
	public void teleportChecksSelfAndPermission(){
		// Alice at 0.5 64 0.5 pulls Bob to her block position, floor(0.5)=0, so 0.0 64.0 0.0.
		run("join Alice 0.5 64 0.5 op", "join Bob 10 70 10 sc.member");
		assertEquals("Bob is now at world 0.0 64.0 0.0 0.0 0.0\nAlice: §aTeleported §eBob §ato you!\n", run("chat Alice /staff tptome Bob"));
		assertEquals("Alice: §cYou can't teleport to yourself!\n", run("chat Alice /staff tpto Alice"));
		assertEquals("Alice: §cYou can't teleport yourself to you!\n", run("chat Alice /staff tptome Alice"));
		// Bob lacks the teleport permissions and is expected to get no reply at all.
		assertEquals("", run("chat Bob /staff tpto Alice", "chat Bob /staff tptome Alice"));
		String wrong = "Alice: §cInsuficient or Incorrect Arguments!\n";
		assertEquals(wrong + wrong, run("chat Alice /staff tpto", "chat Alice /staff tptome Nobody"));
	}
}

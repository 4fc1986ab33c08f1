// Stand-in for the Bukkit API: a configuration read from and written to a YAML file, in block
// style, through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	@Override
	public String saveToString(){
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return new Yaml(options).dump(root);
	}

	/** A missing or empty file gives an empty configuration. */
	public static YamlConfiguration loadConfiguration(File file){
		YamlConfiguration config = new YamlConfiguration();
		if(file.isFile()){
			try(Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)){
				Map<String, Object> loaded = new Yaml().load(reader);
				if(loaded != null){
					config.root = loaded;
				}
			}catch(IOException e){
				throw new IllegalArgumentException("Cannot load " + file, e);
			}
		}
		return config;
	}
}

// Stand-in for the Bukkit API: a configuration of nested sections, addressed by dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {

	protected Map<String, Object> root = new LinkedHashMap<String, Object>();

	public abstract String saveToString();

	public void save(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
	}

	/** No default configuration is bundled, so there is nothing to copy. */
	public FileConfiguration options(){
		return this;
	}

	public FileConfiguration copyDefaults(boolean value){
		return this;
	}

	/**
	 * The section that holds the last key of path. With create, missing sections are made and a
	 * plain value in the way is replaced by a section; without it, null when there is none.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> section(String path, boolean create){
		Map<String, Object> section = root;
		String[] keys = path.split("\\.");
		for(int i = 0; i < keys.length - 1; i++){
			Object next = section.get(keys[i]);
			if(!(next instanceof Map)){
				if(!create){
					return null;
				}
				next = new LinkedHashMap<String, Object>();
				section.put(keys[i], next);
			}
			section = (Map<String, Object>) next;
		}
		return section;
	}

	private static String last(String path){
		return path.substring(path.lastIndexOf('.') + 1);
	}

	private Object get(String path){
		Map<String, Object> section = section(path, false);
		return section == null ? null : section.get(last(path));
	}

	/** A null value removes the key. */
	public void set(String path, Object value){
		if(value == null){
			Map<String, Object> section = section(path, false);
			if(section != null){
				section.remove(last(path));
			}
		}else{
			section(path, true).put(last(path), value);
		}
	}

	public boolean contains(String path){
		return get(path) != null;
	}

	public String getString(String path){
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path){
		return Boolean.TRUE.equals(get(path));
	}

	public List<String> getStringList(String path){
		List<String> list = new ArrayList<String>();
		Object value = get(path);
		if(value instanceof List){
			for(Object item : (List<?>) value){
				list.add(String.valueOf(item));
			}
		}
		return list;
	}
}

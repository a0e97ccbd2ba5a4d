package com.elravo.kingdom;

import java.io.File;
import java.io.FilenameFilter;

class ExpansionFilesKbfFilterOne implements FilenameFilter { 
	/**
	 * Следующий фильтр перебирает найденные файлы и ищет нужные по 
	 * начальному имени файла и расширению .kbf.
	 */
	public boolean accept(File dir, String filename) {
		// Appending "." stops currentName "game" from matching "game2.1.kbf"; currentName is read
		// on every call.
		return ((filename != null) 
				&& filename.startsWith(ExpansionFiles.currentName + ".") 
				&& filename.endsWith(".kbf"));
	}
}

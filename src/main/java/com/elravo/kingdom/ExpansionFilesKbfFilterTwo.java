package com.elravo.kingdom;

import java.io.File;
import java.io.FilenameFilter;

class ExpansionFilesKbfFilterTwo implements FilenameFilter { 
	/**
	 * Следующий фильтр перебирает найденные файлы и ищет нужные по 
	 * начальному имени файла и расширению .kbf.
	 */
	public boolean accept(File dir, String filename) {
		// Set currentName before listing; the added dot rejects longer names that share its
		// prefix.
		return ((filename != null) 
				&& filename.startsWith(ExpansionFiles.currentName + ".") 
				&& filename.endsWith(".kbf"));
	}
}

/*
 * Maps "files" method strings onto Files helpers for listing directories, reading a size and
 * removing a file. get covers listing and size, and set covers removal. has also accepts any
 * method string that Files.isExists reports as existing, so a path can stand in for a method name.
 */
package com.velrerel.ddtv.api;

import com.velrerel.ddtv.AbstractManager;
import com.velrerel.ddtv.utils.Files;

import java.util.Arrays;

public class FilesManager extends AbstractManager {

    public static final String NAME = "files";

    public static final String METHOD_FILES_LIST = "filesList";
    public static final String METHOD_ROOT_LIST = "rootList";
    public static final String METHOD_SIZE = "size";
	public static final String METHOD_REMOVE = "remove";

    public static final String[] METHODS = new String[] {
        METHOD_FILES_LIST,
        METHOD_ROOT_LIST,
        METHOD_SIZE,
		METHOD_REMOVE,
    };

    public String name() {
        return NAME;
    }

    public boolean has(String method, String val) {
        // A string not in METHODS still passes when Files.isExists accepts it as a path.
        return method == null || Arrays.asList(METHODS).contains(method) || Files.isExists(method);
    }

    public String get(String method, String val) {
        if (method != null) {
            if (method.equals(METHOD_ROOT_LIST)) {
                return Files.getRootList();
            } else if (method.equals(METHOD_FILES_LIST)) {
                // A null or empty path falls back to the root list, so filesList with "" behaves
                // like rootList.
                return val != null && !val.isEmpty() ?
                    Files.getFilesList(val) : Files.getRootList();
            } else if (val != null && method.equals(METHOD_SIZE)) {
                return String.valueOf(Files.getSize(val));
            }
        }

        return "";
    }

    public void set(String method, String data) {
		// Only remove is handled, and only when a path is given.
		if (method != null && data != null) {
			if (method.equals(METHOD_REMOVE)) {
				Files.removeFile(data);
			}
		}
    }

    public String[] methods() {
        return METHODS;
    }
}

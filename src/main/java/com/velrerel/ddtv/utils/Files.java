/*
 * Static helpers that turn file URIs into File objects and describe directories and mounted
 * storage as JSON through Utils.toJSON. getStorageList builds the storage list from the primary
 * external storage plus removable volumes read from /proc/mounts, and both getRootList and
 * isOutsideStorage depend on it. FileObject and StorageInfo are the value holders serialized into
 * that JSON.
 */
package com.velrerel.ddtv.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class Files {

    public final static String PREFIX_URI        = "file://";
    public final static String PROTOCOL_FILE     = "file";
    public final static String FILE_SEPARATE     = "/";

    private static final String TAG = "TBPlayer/Files";

    public static class StorageInfo {

        public final String path;
        public final boolean readonly;
        public final boolean removable;
        public final int number;

        StorageInfo(String path, boolean readonly, boolean removable, int number) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
        }

        /**
         * The name follows the numbering from getStorageList: a non-removable storage is "Internal
         * SD card", removable number 1 is "SD card", and number 2 is "SD card 2".
         */
        public String getName() {

            StringBuilder res = new StringBuilder();

            if (!removable) {
                res.append("Internal SD card");
            } else if (number > 1) {
                res.append("SD card " + number);
            } else {
                res.append("SD card");
            }

            return res.toString();
        }

        public String getType() {

            StringBuilder res = new StringBuilder();

            if (!removable) {
                res.append("sdcard");
            } else {
                res.append("external_sdcard");
            }

            return res.toString();
        }
    }

    public static class FileObject {

        public final String name;
        public final String uri;
        public final long size;
        public final boolean folder;
        public final String type;

        public FileObject(String name, String uri, long size, boolean folder, String type) {

            this.name = name;
            this.uri = uri;
            // A folder always stores size 0, whatever was passed in.
            this.size = (folder) ? 0 : size;
            this.folder = folder;
            this.type = type;
        }
    }
    
    public static String getFilesList(String filesDir) 
    {
        // Only the path part of the URI is used, so the scheme is dropped. When listFiles returns
        // null (missing path, not a directory, or unreadable), the result is an empty JSON list.
        File files = new File(Uri.parse(filesDir).getPath()); 
        List<FileObject> fileList = new ArrayList<FileObject>();

        if (files.listFiles() != null) { 
            for (File f : files.listFiles()) {

                String type = (f.isDirectory()) ? "folder" : "file";
                // Hidden takes precedence over both other types, so a hidden directory has type
                // "hidden" while its folder flag stays true.
                if (f.isHidden())
                    type = "hidden";

                fileList.add(new FileObject(f.getName(), Uri.fromFile(f).toString(), f.length(), f.isDirectory(), type));
            } 
        }

        return Utils.toJSON(fileList.toArray());
    }

    public static String getRootList() {
    	
        List<StorageInfo> mounts = getStorageList();

        List<FileObject> fileList = new ArrayList<FileObject>();

        for(StorageInfo item : mounts) {


            // Each storage becomes a folder entry with size 0, named by getName and typed by
            // getType.
            fileList.add(new FileObject(item.getName(), Uri.fromFile(new File(item.path)).toString(), 0, true, item.getType()));
        }

        return Utils.toJSON(fileList.toArray());
    }

    public static boolean isExists(String path) 
    {
        File file = new File(Uri.parse(path).getPath());
        return file.exists();
    }
    
    /** True for a file uri whose path lies outside every storage that getStorageList names. */
    public static boolean isOutsideStorage(String file) throws IOException
    {
        // new URL throws MalformedURLException, an IOException, for a scheme it does not know;
        // known schemes other than file return false.
        if (!new URL(file).getProtocol().equals(PROTOCOL_FILE))
            return false;
        String path = new File(String.valueOf(Uri.parse(file).getPath())).getCanonicalPath();
        for (StorageInfo storage : getStorageList()) {
            // Canonical paths resolve ".." and symbolic links before the prefix check. Appending
            // the separator keeps "/mnt/sdcard2/a" from matching a storage at "/mnt/sdcard", and
            // it also means the storage root itself does not count as inside.
            if (path.startsWith(new File(storage.path).getCanonicalPath() + FILE_SEPARATE))
                return false;
        }
        return true;
    }

    public static long getSize(String file) 
    {
        File fd = new File(Uri.parse(file).getPath());
        // File.length returns 0 for a missing file, so a missing file and an empty one cannot be
        // told apart here.
        return fd.length();
    }

    public static boolean removeFile(String file) 
    {
        File fd = new File(Uri.parse(file).getPath());
        return fd.delete();
    }

    public static List<StorageInfo> getStorageList() 
    {
        List<StorageInfo> list = new ArrayList<StorageInfo>();

        String def_path = Environment.getExternalStorageDirectory().getPath();
        boolean def_path_removable = Environment.isExternalStorageRemovable();
        String def_path_state = Environment.getExternalStorageState();
        // The primary storage is listed only when it is mounted read-write or read-only. It gets
        // number -1 if it is not removable, or takes removable number 1 if it is.
        boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED)
                || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        HashSet<String> paths = new HashSet<String>();
        int cur_removable_number = 1;

        if (def_path_available) {
            paths.add(def_path);
            list.add(0, new StorageInfo(def_path, def_path_readonly, def_path_removable, def_path_removable ? (cur_removable_number++) : -1));
        }

        BufferedReader buf_reader = null;
        try {
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = buf_reader.readLine()) != null) {
                // Only lines mentioning vfat or /mnt are read. The space-separated fields are
                // device, mount point, file system and comma-separated options, and an "ro" option
                // marks the mount read-only.
                if ((line.contains("vfat") || line.contains("/mnt"))) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    String unused = tokens.nextToken(); //device
                    String mount_point = tokens.nextToken(); //mount point
                    // This skips paths already listed, such as the primary storage, so no mount
                    // appears twice.
                    if (paths.contains(mount_point)) {
                        continue;
                    }
                    unused = tokens.nextToken(); //file system
                    List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
                    boolean readonly = flags.contains("ro");

                    // Only vold block devices are kept, excluding secure, asec, obb, device-mapper
                    // and tmpfs mounts. Each accepted mount takes the next removable number.
                    if (line.contains("/dev/block/vold")) {
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) {
                            paths.add(mount_point);
                            list.add(new StorageInfo(mount_point, readonly, true, cur_removable_number++));
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
            // A read failure is printed and whatever was collected so far is still returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ex) {}
            }
        }

        return list;
    }

}

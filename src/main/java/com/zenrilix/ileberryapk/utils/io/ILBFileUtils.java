/*
 * Static file helpers for the app: reading the first line of a text file, writing a string over a
 * file, saving image bytes as a PNG, building paths under app-private and external storage,
 * recursive deletion and MD5 checksums. The methods share no state. Paths come from the caller or
 * from the configured app directory and status file name. Some helpers print a stack trace and
 * return a default value, while writeToFile and savePNGFile throw IOException instead.
 */
package com.zenrilix.ileberryapk.utils.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zenrilix.ileberryapk.config.ILBConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ILBFileUtils {
    /**
     * Returns only the first line of the file. The result is "" when the file is missing or
     * reading fails, and null when the file is empty, because readLine returns null at end of
     * stream.
     */
    public static String readFromFile(String filePath) {
        String result = "";
        BufferedReader bReader = null;
        try {
            File file = new File(filePath);
            bReader = new BufferedReader(new FileReader(file));
            result = bReader.readLine();
            bReader.close();
            // Nulling the reader after a successful close keeps the finally block from closing it
            // a second time.
            bReader = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Replaces any existing content, because a FileOutputStream opened without append truncates
     * the file. The string is encoded with the platform default charset.
     */
    public static void writeToFile(String filePath, String content) throws IOException {
        File file = new File(filePath);
        if (!file.exists())  {
            file.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(content.getBytes());
        fos.close();
    }

    /**
     * The boolean result of renameTo is dropped, so a rename that fails leaves the old file in
     * place and returns normally.
     */
    public static void renameFile(String curFileName, String newFileName) {
        File curFile = new File(curFileName);
        File newFile = new File(newFileName);
        curFile.renameTo(newFile);
    }

    /**
     * Decodes the bytes to a Bitmap and re-encodes them as PNG, so the input may be in any format
     * BitmapFactory can decode. Missing parent directories are created first. If a file already
     * exists at pngPath, it is left untouched and nothing is written.
     */
    public static void savePNGFile(byte[] buf, String pngPath) throws IOException {
        if (buf.length == 0) {
            throw new IOException("png file content length is 0");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
        File pngFile = new File(pngPath);
        if (!pngFile.getParentFile().exists()) {
            System.out.println("will create " + pngFile.getAbsolutePath());
            if (!pngFile.getParentFile().mkdirs()) {
                throw new IOException("create " + pngFile.getParentFile() + " fail");
            }
        }
        if (!pngFile.exists()) {
            FileOutputStream pngFOS = new FileOutputStream(pngFile);
            if (pngFOS == null) {
                pngFile.delete();
                throw new IOException("create FileOutputStream fail");
            }
            // Bytes that cannot be decoded leave a null bitmap. The empty file just opened is
            // closed and removed before throwing, so no zero-length PNG remains.
            if (bitmap == null) {
                pngFOS.close();
                pngFile.delete();
                throw new IOException("create PNG file fail");
            }
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, pngFOS);
            pngFOS.close();
        }
    }

    /**
     * Builds the path of the status file inside the app-private files directory; ILBAsyncTask
     * reads and rewrites this file to keep the CSRF token.
     */
    public static String getStatusFilePath(Context context) {
        return context.getFilesDir() + "/" +
                ILBConfig.instance().getStatusFile();
    }

    public static boolean fileExists(String absPath) {
        File file = new File(absPath);
        return file.exists();
    }

    /**
     * Creates <external storage>/<app dir>/<id> and then its img subdirectory. The order matters
     * because mkdir makes only one level, so img cannot be created before its parent, and the app
     * directory itself must already exist. Returns true only when both directories exist
     * afterwards.
     */
    public static boolean initUserFileDirs(Context context, String id) throws IOException {
        String userDir = Environment.getExternalStorageDirectory() + File.separator +
                ILBConfig.instance().getAppDir() + File.separator + id;
        String imgDir = Environment.getExternalStorageDirectory() + File.separator +
                ILBConfig.instance().getAppDir() + File.separator + id + "/img";
        if (!fileExists(userDir)) {
            File file = new File(userDir);
            file.mkdir();
        }

        if (!fileExists(imgDir)) {
            File file = new File(imgDir);
            file.mkdir();
        }
        return fileExists(userDir) && fileExists(imgDir);
    }

    public static String getUserDir(String id) {
        return Environment.getExternalStorageDirectory() + File.separator +
                ILBConfig.instance().getAppDir() + File.separator + id;
    }

    /**
     * Removes a file or a whole directory tree. A plain file skips the loop and is deleted
     * directly. A directory has each child removed first, with subdirectories emptied through a
     * recursive call, because File.delete fails on a non-empty directory.
     */
    public static void deleteDir(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    if (subFile != null) {
                        if (subFile.isDirectory()) {
                            System.out.println("start delete dir " + subFile.getPath());
                            deleteDir(subFile.getPath());
                        }
                        System.out.println("start delete file " + subFile.getName());
                        subFile.delete();
                    }
                }
            }
        }
        System.out.println("final delete file " + file.getName());
        file.delete();
    }

    /**
     * Streams the file through an MD5 digest in 1024-byte blocks and returns the hex string.
     * Returns null when the path is not a regular file or any exception occurs.
     */
    public static String getFileMD5(String filePath) {
        String value = null;
        File file = new File(filePath);
        if (file.isFile()) {
            byte[] buffer = new byte[1024];
            int len;
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                FileInputStream in = new FileInputStream(file);
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
                // Signum 1 makes the 16 digest bytes read as a positive number even when the top
                // bit is set.
                BigInteger bigInt = new BigInteger(1, digest.digest());
                // Zero-padded to 32 characters, so a digest whose first byte is 0x0f keeps its
                // leading zero.
                value = String.format("%032x", bigInt);
            } catch (Exception e) {
                e.printStackTrace();
                return value;
            }
        }
        return value;
    }
}

/*
 * Stores, reads, lists and deletes single-string text files in an app folder chosen by number,
 * reporting each outcome to the user with a Toast. Every operation resolves its folder through
 * getMyFilePath, so the same number must be passed to write a file and later to read, list or
 * delete it. Each file holds one string in DataOutputStream's UTF format, which readFile expects
 * back.
 */
package ru.norvirio.lcrmeterdemo;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SDcard {
    /**
     * A suffix appended to the external storage root; it is used only when no app-specific
     * external folders exist.
     */
    String sMyPath;

    public SDcard(String sPath) {
        sMyPath = sPath;
    }

    public boolean deleteFile(Context context, String sFileName, int MyFolder) {
        boolean bResult;
        File file = new File(getMyFilePath(context, MyFolder), sFileName);
        // delete returns false for a missing file as well as a failed delete, so both cases show
        // the error toast.
        bResult = file.delete();
        if (bResult) {
            Toast.makeText(context, R.string.deleting_a_file, Toast.LENGTH_SHORT).show();
        } else  {
            Toast.makeText(context, R.string.error_deleting_file, Toast.LENGTH_SHORT).show();
        }
        return bResult;
    }

    public boolean writeFile(Context context, String sFileName, int MyFolder, String sData) {
        boolean bResult = false;
        try {
            File extDir = getMyFilePath(context, MyFolder);
            boolean bFile = extDir.exists();
            // Proceeds when the folder exists or mkdirs creates it; otherwise it reports the error
            // and returns false without touching the file.
            if (!(bFile || extDir.mkdirs())) {
                Toast.makeText(context, R.string.make_dir_error, Toast.LENGTH_LONG).show();
                return bResult;
            }
            File vFile = new File(extDir, sFileName);
            // Overwrites any existing file of the same name.
            FileOutputStream fos = new FileOutputStream(vFile);
            try (DataOutputStream dos = new DataOutputStream(fos)) {
                // writeUTF prefixes a two-byte length, so the encoded string is limited to 65535
                // bytes; longer data throws, and the catch below shows the exception text.
                dos.writeUTF(sData);
                dos.flush();
            }
            Toast.makeText(context, R.string.writing_a_file, Toast.LENGTH_SHORT).show();
            bResult = true;
        } catch (Exception exc) {
            Toast.makeText(context, exc.toString(), Toast.LENGTH_LONG).show();
        }
        return bResult;
    }

    public String readFile(Context context, String sFile, int MyFolder) {
        String sResult = null;
        try {
            File vFile = new File(getMyFilePath(context, MyFolder), sFile);
            FileInputStream fis = new FileInputStream(vFile);
            try (DataInputStream dis = new DataInputStream(fis)) {
                // Reads back exactly one writeUTF record; a file not written this way fails and
                // the method returns null.
                sResult = dis.readUTF();
            }
            Toast.makeText(context.getApplicationContext(), R.string.reading_of_the_file, Toast.LENGTH_SHORT).show();
        } catch (Exception exc) {
            Toast.makeText(context.getApplicationContext(), exc.toString(), Toast.LENGTH_LONG).show();
        }
        return sResult;
    }

    public String[] getFilesList(Context context, int MyFolder) {
        String[] name;
        File[] listFile;
        File vFile;
        List<String> itemList = new ArrayList<String>();
        try {
            vFile = new File(getMyFilePath(context, MyFolder), "");
            listFile = vFile.listFiles();
        } catch (Exception exc) {
            Toast.makeText(context, exc.toString(), Toast.LENGTH_LONG).show();
            // Returns null on an exception but an empty array for a missing folder, so callers
            // must handle both.
            return null;
        }
        // listFiles() returns null when the folder is missing or unreadable
        if (listFile == null) {
            return new String[]{};
        }
        for (File file : listFile) {
            // Matches ".txt" anywhere in the full path, not only as the extension, and skips
            // subfolders.
            if (!file.isDirectory() && file.toString().contains(".txt")){
                itemList.add(file.getName());
            }
        }
        name = itemList.toArray(new String[]{});
        return name;
    }

    //  MyFolder:  0 - данные в секцию Files устройства, иначе - внешний каталог приложения с номером MyFolder
    public File getMyFilePath(Context context, int MyFolder) {
        File result;
        // Folder 0 is internal app storage; for other numbers, n is the count of external app
        // folders, and 1 selects the primary one.
        if (MyFolder == 0) {
            result = context.getFilesDir();
        } else {
            File externalFilesDirs[] = ContextCompat.getExternalFilesDirs(context, null);
            int n = externalFilesDirs.length;
            if (n == 0)
                result = new File(Environment.getExternalStorageDirectory().getPath() + sMyPath);
            else if (n ==1)
                result =  externalFilesDirs[0];
            else
                result =  externalFilesDirs[MyFolder-1];
        }
        return result;
    }
}

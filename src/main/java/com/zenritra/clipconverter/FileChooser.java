package com.zenritra.clipconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * A dialog that browses the external storage one folder at a time and hands the picked file to
 * its FileSelectedListener. The first entry goes up to the parent folder.
 */
public class FileChooser {

    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private File currentPath = Environment.getExternalStorageDirectory();
    private FilenameFilter fileFilter;
    private FileSelectedListener fileListener;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileChooser(Activity activity) {
        this.activity = activity;
    }

    public void setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
    }

    /** Decides which entries of a folder are listed; with none, all are. */
    public void setFileFilter(FilenameFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void showDialog() {
        File[] files = currentPath.listFiles(fileFilter);
        final File[] entries = files != null ? files : new File[0];
        Arrays.sort(entries);
        String[] names = new String[entries.length + 1];
        names[0] = PARENT_DIR;
        for (int i = 0; i < entries.length; i++) {
            names[i + 1] = entries[i].getName();
        }

        new AlertDialog.Builder(activity)
                .setTitle(currentPath.getPath())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File chosen = which == 0 ? currentPath.getParentFile() : entries[which - 1];
                        if (chosen == null || chosen.isDirectory()) {
                            // The root folder has no parent, so going up from it stays there.
                            if (chosen != null) {
                                currentPath = chosen;
                            }
                            showDialog();
                        } else {
                            fileListener.fileSelected(chosen);
                        }
                    }
                })
                .show();
    }
}

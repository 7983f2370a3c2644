/*
 * Collects the regular .rpk files directly under the external storage root, sorts them, and shows
 * their names. Tapping row n opens MainActivity with the file URI of the nth file. mRpkFiles and
 * the adapter's name list are filled in the same order, so one position indexes both.
 */
package com.meizu.flyme.directservice.features.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meizu.flyme.directservice.features.launcher.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the quick app packages (.rpk) at the top of external storage; a tap launches one.
 */
public class AppItemFragment extends ListFragment {

    private final List<File> mRpkFiles = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listFiles returns null when the directory cannot be read, and the list then stays empty.
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        if (files != null) {
            // File compares by path name, so rows appear in lexicographic path order.
            Arrays.sort(files);
            for (File file : files) {
                // Directories are skipped even if their name ends in .rpk, and the suffix test is
                // case-sensitive, so a name ending in .RPK is left out.
                if (file.isFile() && file.getName().endsWith(".rpk")) {
                    mRpkFiles.add(file);
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (File file : mRpkFiles) {
            names.add(file.getName());
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // The position comes from the adapter built alongside mRpkFiles, so it always indexes a
        // file in the list.
        intent.setData(Uri.fromFile(mRpkFiles.get(position)));
        startActivity(intent);
    }
}

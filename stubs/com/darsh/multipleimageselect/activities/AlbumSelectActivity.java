/*
 * Stand-in for the album picker of the multiple image selector library
 * (com.darsh.multipleimageselect), which no registry here serves. It lists the paths of the
 * device's images from the media store; a tap picks one, and once the extra "limit" of images
 * is picked it returns RESULT_OK with an ArrayList<Image> in the extra "images". Back cancels.
 */
package com.darsh.multipleimageselect.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.darsh.multipleimageselect.models.Image;

import java.util.ArrayList;

public class AlbumSelectActivity extends Activity {
    private final ArrayList<Image> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int limit = getIntent().getIntExtra("limit", 1);
        final ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) paths.add(cursor.getString(0));
            cursor.close();
        }
        if (paths.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No images found");
            setContentView(empty);
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A second tap on the same row adds that image again, unlike the library, where a
                // tap toggles the image's selection.
                picked.add(new Image(paths.get(position)));
                if (picked.size() >= limit) {
                    setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
                    finish();
                }
            }
        });
        setContentView(list);
    }
}

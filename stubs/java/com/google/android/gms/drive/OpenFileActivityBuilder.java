// Stand-in for Google Play services' Drive file picker: only the members this app calls.
// build() gives an IntentSender for PickerActivity, the stand-in of the picker screen (the app's
// manifest declares it as com.google.android.gms.drive.OpenFileActivityBuilder$PickerActivity):
// it lists the files of the Drive folder on the device whose type (read from the title) is one of
// the MIME types asked for; a tap returns RESULT_OK with the file's DriveId in
// EXTRA_RESPONSE_DRIVE_ID.
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class OpenFileActivityBuilder {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";
    private static final String EXTRA_MIME_TYPES = "mime_types";

    private String[] mimeTypes;

    OpenFileActivityBuilder() {
    }

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Context context = client.getContext();
        Intent intent = new Intent(context, PickerActivity.class).putExtra(EXTRA_MIME_TYPES, mimeTypes);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }

    public static class PickerActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] mimeTypes = getIntent().getStringArrayExtra(EXTRA_MIME_TYPES);
            List<String> paths = new ArrayList<>();
            collect(Drive.root(this), new DriveId(""), mimeTypes, paths);
            ListView listView = new ListView(this);
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESPONSE_DRIVE_ID, new DriveId(paths.get(position))));
                finish();
            });
            setContentView(listView);
        }

        private static void collect(File dir, DriveId dirId, String[] mimeTypes, List<String> paths) {
            File[] children = dir.listFiles();
            if (children == null) {
                return;
            }
            Arrays.sort(children);
            for (File child : children) {
                String path = dirId.child(child.getName());
                if (child.isDirectory()) {
                    collect(child, new DriveId(path), mimeTypes, paths);
                } else if (mimeTypes == null
                        || Arrays.asList(mimeTypes).contains(URLConnection.guessContentTypeFromName(child.getName()))) {
                    paths.add(path);
                }
            }
        }
    }
}

// Stand-in for the photopicker library's picker screen: lists the device's pictures (MediaStore) and an optional
// camera row; returns the chosen paths as an ArrayList<String> in extra "select_result".
package com.foamtrace.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPickerActivity extends Activity {
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_SELECT_MODE = "select_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_MAX_TOTAL = "max_total";
    public static final String EXTRA_DEFAULT_SELECTED = "default_selected";
    private static final int REQUEST_CAMERA = 1;
    private static final String CAMERA_ROW = "";

    private final List<String> rows = new ArrayList<String>();
    private ArrayList<String> selected;
    private boolean single;
    private int maxTotal;
    private File cameraFile;
    private Button done;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        single = !SelectModel.MULTI.name().equals(in.getStringExtra(EXTRA_SELECT_MODE));
        maxTotal = single ? 1 : in.getIntExtra(EXTRA_MAX_TOTAL, 9);
        selected = in.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED);
        if (selected == null) selected = new ArrayList<String>();
        if (in.getBooleanExtra(EXTRA_SHOW_CAMERA, false)) rows.add(CAMERA_ROW);
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c != null) {
            while (c.moveToNext()) if (c.getString(0) != null) rows.add(c.getString(0));
            c.close();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        done = new Button(this);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWith(selected);
            }
        });
        done.setVisibility(single ? View.GONE : View.VISIBLE);
        root.addView(done);
        ListView list = new ListView(this);
        adapter = new Rows();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(rows.get(position));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        showCount();
    }

    private void choose(String path) {
        if (path.equals(CAMERA_ROW)) {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(capture, REQUEST_CAMERA);
        } else if (single) {
            finishWith(one(path));
        } else if (!selected.remove(path) && selected.size() < maxTotal) {
            selected.add(path);
        }
        showCount();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraFile != null && cameraFile.exists()) {
            String path = cameraFile.getPath();
            if (!single && selected.size() < maxTotal) selected.add(path);
            finishWith(single ? one(path) : selected);
        }
    }

    private static ArrayList<String> one(String path) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(path);
        return list;
    }

    private void showCount() {
        done.setText("完成(" + selected.size() + "/" + maxTotal + ")");
    }

    private void finishWith(ArrayList<String> paths) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, paths));
        finish();
    }

    private class Rows extends BaseAdapter {
        public int getCount() {
            return rows.size();
        }

        public Object getItem(int position) {
            return rows.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(PhotoPickerActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int px = (int) (72 * getResources().getDisplayMetrics().density);
                row.addView(new ImageView(PhotoPickerActivity.this), new LinearLayout.LayoutParams(px, px));
                TextView text = new TextView(PhotoPickerActivity.this);
                text.setPadding(px / 4, 0, 0, 0);
                row.addView(text);
            }
            String path = rows.get(position);
            ImageView image = (ImageView) row.getChildAt(0);
            TextView text = (TextView) row.getChildAt(1);
            image.setImageBitmap(path.equals(CAMERA_ROW) ? null : thumbnail(path, image.getLayoutParams().width));
            text.setText(path.equals(CAMERA_ROW) ? "拍照" : new File(path).getName());
            row.setBackgroundColor(selected.contains(path) ? Color.LTGRAY : Color.TRANSPARENT);
            return row;
        }
    }

    private static Bitmap thumbnail(String path, int size) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= size && o.outHeight / (o.inSampleSize * 2) >= size) o.inSampleSize *= 2;
        return BitmapFactory.decodeFile(path, o);
    }
}

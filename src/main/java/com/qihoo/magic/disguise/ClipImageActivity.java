package com.qihoo.magic.disguise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;

import magic.FileUtils;

/**
 * Crops the centre square of an image into a 192-px icon: shows the square, OK writes it to the
 * output path (PNG) with RESULT_OK, cancel or back returns RESULT_CANCELED.
 */
public class ClipImageActivity extends Activity {

    private static final String EXTRA_SRC = "src_path";
    private static final String EXTRA_OUT = "out_path";
    private static final int ICON_SIZE = 192;

    public static void startForResult(Activity activity, String srcPath, int requestCode, String outPath) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.putExtra(EXTRA_SRC, srcPath);
        intent.putExtra(EXTRA_OUT, outPath);
        activity.startActivityForResult(intent, requestCode);
    }

    private Bitmap clipped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap source = BitmapFactory.decodeFile(getIntent().getStringExtra(EXTRA_SRC));
        if (source == null) {
            finish();
            return;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        clipped = Bitmap.createScaledBitmap(square, ICON_SIZE, ICON_SIZE, true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(clipped);
        root.addView(preview);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (save(getIntent().getStringExtra(EXTRA_OUT))) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);
        setContentView(root);
    }

    private boolean save(String outPath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outPath);
            return clipped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }
}

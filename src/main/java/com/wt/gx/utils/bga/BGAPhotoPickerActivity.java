/*
 * A photo picker screen that is started for a result. In album mode it shows the device's images
 * in a four-column grid behind a camera cell and lets the user choose up to a maximum number. In
 * take-photo mode it shows no layout and goes straight to the system camera. Options arrive as
 * intent extras written by IntentBuilder and read in onCreate. A camera shot is saved to a file,
 * added to the selection and returned at once, while the album's done button returns the current
 * selection under the same key that getSelectedPhotos reads.
 */
package com.wt.gx.utils.bga;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wt.gx.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks photos from the device's images, or takes one with the camera (the first cell, or at once
 * with takePhotoAction). The chosen paths come back through getSelectedPhotos.
 */
public class BGAPhotoPickerActivity extends AppCompatActivity {
    /**
     * Extra keys shared by IntentBuilder, onCreate and the result. EXTRA_SELECTED_PHOTOS carries
     * both the starting selection and the returned one.
     */
    private static final String EXTRA_CAMERA_FILE_DIR = "EXTRA_CAMERA_FILE_DIR";
    private static final String EXTRA_SELECTED_PHOTOS = "EXTRA_SELECTED_PHOTOS";
    private static final String EXTRA_MAX_CHOOSE_COUNT = "EXTRA_MAX_CHOOSE_COUNT";
    private static final String EXTRA_PAUSE_ON_SCROLL = "EXTRA_PAUSE_ON_SCROLL";
    private static final String EXTRA_TAKE_PHOTO = "EXTRA_TAKE_PHOTO";
    /**
     * Keeps the path of the pending camera file across activity recreation.
     */
    private static final String STATE_PHOTO_FILE = "STATE_PHOTO_FILE";
    /**
     * Request code of the camera intent, checked in onActivityResult.
     */
    private static final int RC_TAKE_PHOTO = 1;

    /**
     * Fluent builder: each setter puts one extra and returns the builder, and any option not set
     * falls back to the defaults in onCreate.
     */
    public static class IntentBuilder {
        private final Intent mIntent;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, BGAPhotoPickerActivity.class);
        }

        /** Where a photo taken with the camera is stored. */
        public IntentBuilder cameraFileDir(@Nullable File cameraFileDir) {
            mIntent.putExtra(EXTRA_CAMERA_FILE_DIR, cameraFileDir);
            return this;
        }

        public IntentBuilder maxChooseCount(int maxChooseCount) {
            mIntent.putExtra(EXTRA_MAX_CHOOSE_COUNT, maxChooseCount);
            return this;
        }

        public IntentBuilder selectedPhotos(@Nullable ArrayList<String> selectedPhotos) {
            // A null list reads back as null, and onCreate then starts from an empty selection.
            mIntent.putStringArrayListExtra(EXTRA_SELECTED_PHOTOS, selectedPhotos);
            return this;
        }

        /** Whether image loading pauses while the grid scrolls. */
        public IntentBuilder pauseOnScroll(boolean pauseOnScroll) {
            mIntent.putExtra(EXTRA_PAUSE_ON_SCROLL, pauseOnScroll);
            return this;
        }

        /** Opens the camera at once instead of the album. */
        public IntentBuilder takePhotoAction(boolean takePhoto) {
            mIntent.putExtra(EXTRA_TAKE_PHOTO, takePhoto);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }

    /**
     * Reads a picker result; an intent without the list gives an empty list rather than null.
     */
    public static ArrayList<String> getSelectedPhotos(Intent intent) {
        ArrayList<String> photos = intent.getStringArrayListExtra(EXTRA_SELECTED_PHOTOS);
        return photos == null ? new ArrayList<>() : photos;
    }

    private File mCameraFileDir;
    /**
     * The file the camera writes to. takePhoto sets it, and it is read when the camera returns.
     */
    private File mPhotoFile;
    private int mMaxChooseCount;
    private boolean mTakePhoto;
    /**
     * Chosen paths in the order they were picked; the badges show this order.
     */
    private ArrayList<String> mSelectedPhotos;
    /**
     * Image paths from the media store, newest first; the grid shows them after the camera cell.
     */
    private final ArrayList<String> mPhotos = new ArrayList<>();
    private TextView mDoneTv;
    private RecyclerView.Adapter<PhotoHolder> mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mCameraFileDir = (File) intent.getSerializableExtra(EXTRA_CAMERA_FILE_DIR);
        // Without a directory extra, photos go to the app's pictures folder on external storage.
        if (mCameraFileDir == null) mCameraFileDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Clamped to at least 1, so a missing extra, 0 or a negative count all become 1.
        mMaxChooseCount = Math.max(1, intent.getIntExtra(EXTRA_MAX_CHOOSE_COUNT, 1));
        mTakePhoto = intent.getBooleanExtra(EXTRA_TAKE_PHOTO, false);
        mSelectedPhotos = intent.getStringArrayListExtra(EXTRA_SELECTED_PHOTOS);
        if (mSelectedPhotos == null) mSelectedPhotos = new ArrayList<>();
        // Restores the camera file path saved in onSaveInstanceState, so a shot finished after
        // recreation still finds its file.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_PHOTO_FILE) != null) {
            mPhotoFile = new File(savedInstanceState.getString(STATE_PHOTO_FILE));
        }
        if (mTakePhoto) {
            // The camera is launched only on first creation; after recreation its result still
            // arrives in onActivityResult.
            if (savedInstanceState == null) takePhoto();
            return;
        }
        setContentView(R.layout.own_photo_picker);
        findViewById(R.id.own_picker_back).setOnClickListener(v -> finish());
        mDoneTv = findViewById(R.id.own_picker_done);
        mDoneTv.setOnClickListener(v -> returnSelectedPhotos());
        RecyclerView grid = findViewById(R.id.own_picker_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        // Glide pauses loads while the grid moves and resumes them when it settles.
        if (intent.getBooleanExtra(EXTRA_PAUSE_ON_SCROLL, false)) {
            grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Glide.with(BGAPhotoPickerActivity.this).resumeRequests();
                    } else {
                        Glide.with(BGAPhotoPickerActivity.this).pauseRequests();
                    }
                }
            });
        }
        mAdapter = new PhotoAdapter();
        grid.setAdapter(mAdapter);
        // Must follow setAdapter, because loadPhotos notifies mAdapter.
        loadPhotos();
        updateDoneText();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoFile != null) outState.putString(STATE_PHOTO_FILE, mPhotoFile.getAbsolutePath());
    }

    /** The device's images, newest first. */
    private void loadPhotos() {
        // Asks only for the file path column, sorted by date added with the newest first. The
        // try-with-resources block closes the cursor and accepts a null one.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no path, or whose file no longer exists, are skipped.
                if (path != null && new File(path).exists()) mPhotos.add(path);
            }
        } catch (SecurityException e) {
            // Without read permission the grid holds only the camera cell.
            Toast.makeText(this, "没有读取图片的权限", Toast.LENGTH_SHORT).show();
        }
        mAdapter.notifyDataSetChanged();
    }

    private void takePhoto() {
        try {
            mCameraFileDir.mkdirs();
            // The file is named from the current time in milliseconds.
            mPhotoFile = new File(mCameraFileDir, "IMG_" + System.currentTimeMillis() + ".jpg");
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // FileProvider gives the camera a content URI. The authority is the package name plus
            // ".fileprovider" and must match a provider declared for this location, or
            // getUriForFile throws and the catch below runs.
            capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPhotoFile));
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(capture, RC_TAKE_PHOTO);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            // In take-photo mode there is no grid to fall back to, so the screen closes.
            if (mTakePhoto) finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_TAKE_PHOTO) return;
        if (resultCode == Activity.RESULT_OK && mPhotoFile != null) {
            // Indexes the new file so it shows up in later media queries.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{mPhotoFile.getAbsolutePath()}, null, null);
            // The shot is always kept: a full selection is emptied first, so with a maximum of 2
            // and 2 already chosen the result holds only the new photo.
            if (mSelectedPhotos.size() >= mMaxChooseCount) mSelectedPhotos.clear();
            mSelectedPhotos.add(mPhotoFile.getAbsolutePath());
            returnSelectedPhotos();
        } else if (mTakePhoto) {
            finish();
        }
    }

    private void returnSelectedPhotos() {
        // The only place a result is set, always as RESULT_OK with an intent holding the list.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED_PHOTOS, mSelectedPhotos));
        finish();
    }

    private void updateDoneText() {
        // For example, 2 chosen of 6 shows 完成(2/6); the button stays disabled while nothing is
        // chosen.
        mDoneTv.setText("完成(" + mSelectedPhotos.size() + "/" + mMaxChooseCount + ")");
        mDoneTv.setEnabled(!mSelectedPhotos.isEmpty());
    }

    private void onPhotoClick(String path) {
        // Tapping a chosen photo unchooses it.
        if (mSelectedPhotos.contains(path)) {
            mSelectedPhotos.remove(path);
        } else if (mMaxChooseCount == 1) {
            mSelectedPhotos.clear();
            mSelectedPhotos.add(path);
        } else if (mSelectedPhotos.size() >= mMaxChooseCount) {
            Toast.makeText(this, "您最多只能选择" + mMaxChooseCount + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            mSelectedPhotos.add(path);
        }
        // The whole grid rebinds, because removing one pick renumbers the badges of the photos
        // chosen after it.
        mAdapter.notifyDataSetChanged();
        updateDoneText();
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView label;
        final TextView badge;

        PhotoHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.own_photo);
            label = itemView.findViewById(R.id.own_photo_label);
            badge = itemView.findViewById(R.id.own_photo_badge);
        }
    }

    /** The camera cell, then the photos; a chosen photo shows its place in the choice. */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {
        @NonNull
        @Override
        public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.own_photo_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoHolder holder, int position) {
            // Position 0 is always the camera cell; the photo at position p is mPhotos[p - 1].
            if (position == 0) {
                // Clears any image left over from a recycled photo holder.
                holder.photo.setImageDrawable(null);
                holder.label.setVisibility(View.VISIBLE);
                holder.label.setText("拍照");
                holder.badge.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(v -> takePhoto());
                return;
            }
            String path = mPhotos.get(position - 1);
            Glide.with(BGAPhotoPickerActivity.this).load(path).centerCrop().into(holder.photo);
            holder.label.setVisibility(View.GONE);
            int index = mSelectedPhotos.indexOf(path);
            holder.badge.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
            // The badge shows the 1-based place in the selection, so the second photo chosen shows
            // 2.
            holder.badge.setText(String.valueOf(index + 1));
            holder.itemView.setOnClickListener(v -> onPhotoClick(path));
        }

        @Override
        public int getItemCount() {
            // Adds one item for the camera cell.
            return mPhotos.size() + 1;
        }
    }
}

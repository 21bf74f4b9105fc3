/*
 * Shows one saved photo or video named by the "path" extra and offers sharing and deletion. A path
 * ending in .jpg is decoded as a still image. Anything else plays in a looping VideoView that
 * starts in onResume and pauses in onPause. Both share actions send the file Uri with ACTION_SEND;
 * one first looks for a single target package and shows a toast if no activity from it accepts the
 * intent. Delete asks through Dialogs and, on yes, calls MediaDb.delete with the path and closes.
 */
package com.pridatix.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pridatix.cartoon.R;

import java.io.File;
import java.util.List;

public class ViewActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
	View.OnClickListener, Dialogs.DeleteListener {

	BitmapDrawable photoDrawable;
	ImageView imageView;
	VideoView videoView;
	boolean isImage;
	String mediaPath;


	@Override
	public void onDeleteAnswer(boolean yes) {

		// A no answer leaves the viewer open.
		if (yes) {
			MediaDb.delete(this, mediaPath);
			finish();
		}
	}


	Uri mediaUri() {
		return Uri.fromFile(new File(mediaPath));
	}


	void shareToInstagram() {

		Intent intent = new Intent(Intent.ACTION_SEND);
		// Files other than .jpg are shared as video/avc.
		intent.setType(isImage ? "image/jpeg" : "video/avc");

		PackageManager pm = getPackageManager();
		// Lists activities that accept the send intent; the loop pins the intent to the one
		// package it checks for, if that package is among them.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean found = false;

		for (int ii = 0; ii < list.size(); ii++) {
			String packageName = list.get(ii).activityInfo.packageName;
			if (packageName != null && packageName.equals("com.instagram.android")) {
				found = true;
				intent.setPackage(packageName);
				break;
			}
		}

		if (found == false) {
			showToast(R.string.msg_no_instagram);
		} else {
			intent.putExtra(Intent.EXTRA_STREAM, mediaUri());
			startActivity(Intent.createChooser(intent, getString(R.string.msg_share)));
		}
	}


	void shareMedia() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(isImage ? "image/jpeg" : "video/avc");
		intent.putExtra(Intent.EXTRA_STREAM, mediaUri());
		startActivity(Intent.createChooser(intent, getString(R.string.msg_share)));
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareig:
			shareToInstagram();
			trackButton("shareig");
			break;
		case R.id.share:
			shareMedia();
			trackButton("share");
			break;
		case R.id.delete:
			confirmDelete();
			trackButton("delete");
			break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view);
		Bundle extras = getIntent().getExtras();
		mediaPath = extras.getString("path");
		// The extension alone decides between the image and video views.
		isImage = mediaPath.endsWith(".jpg");
		findViewById(R.id.shareig).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);

		if (isImage) {
			findViewById(R.id.view_video).setVisibility(View.GONE);
			findViewById(R.id.view_image).setVisibility(View.VISIBLE);
			Bitmap bmp = BitmapFactory.decodeFile(mediaPath, null);
			photoDrawable = new BitmapDrawable(getResources(), bmp);
			imageView = findViewById(R.id.view_image);
			imageView.setImageDrawable(photoDrawable);
		} else {
			videoView = findViewById(R.id.view_video);
			videoView.setOnPreparedListener(this);
			videoView.setVideoURI(mediaUri());
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (isImage == false) {
			videoView.pause();
		}
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		// Looping is set once the player is prepared, so the video repeats until paused.
		mp.setLooping(true);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The video starts on every resume and pauses in onPause; images need nothing here.
		if (isImage == false) {
			videoView.start();
		}
		enableAds();
	}


	void confirmDelete() {
		Dialogs.confirm(this, R.string.msg_delete);
	}
}

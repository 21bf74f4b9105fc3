/*
 * Robolectric tests for the screens around the camera: start, engine callback relay, viewer,
 * sharing, deleting and album. Helpers write a real JPEG to disk, start ViewActivity on a path
 * through the full setup lifecycle, and unwrap the chooser that a share starts. Where results
 * arrive by posts, the tests idle the main looper before checking.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.pridatix.cartoon.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Through Util, every test file lands in this application's external DCIM folder.
	 */
	Context context = RuntimeEnvironment.getApplication();

	/** A photo file at a new image path, as the engine leaves it. */
	String newPhoto() throws Exception {
		String path = Util.newImagePath(context);
		FileOutputStream out = new FileOutputStream(path);
		// An 8 x 8 bitmap written as JPEG at quality 90 gives the viewer a real image to decode;
		// the viewer test checks its width is 8.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return path;
	}

	static ViewActivity view(String path) {
		Intent intent = new Intent().putExtra("path", path);
		// setup runs create through resume, so the viewer has loaded the path by the time it
		// returns.
		return Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
	}

	static Intent sent(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Shares go through a chooser; the real send intent is its EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void startOpensCamActivityAndCountsTheSession() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The start screen is shown, then finishes itself after counting one session and starting
		// CamActivity.
		assertTrue(start.findViewById(R.id.start_image).isShown());
		assertTrue(start.isFinishing());
		assertEquals(1, start.storage.getCount());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(CamActivity.class.getName(), next.getComponent().getClassName());
		// CamActivity is given the same intent and reads the session count 1.
		CamActivity cam = Robolectric.buildActivity(CamActivity.class, next).setup().get();
		assertEquals(1, cam.sessionCount);
	}

	@Test
	public void engineCallbackIsRelayedAsLocalBroadcast() {
		final Intent[] received = new Intent[1];
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received[0] = intent;
			}
		}, new IntentFilter("callback"));
		// The five arguments map in order to the extras type, intArg0, intArg1, strArg0 and
		// strArg1 of a local broadcast with action "callback".
		Engine.get(context).callback(3, 4, 5, "a", "b");
		// Delivery is posted to the main looper, so it must run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, received[0].getIntExtra("type", 0));
		assertEquals(4, received[0].getIntExtra("intArg0", 0));
		assertEquals(5, received[0].getIntExtra("intArg1", 0));
		assertEquals("a", received[0].getStringExtra("strArg0"));
		assertEquals("b", received[0].getStringExtra("strArg1"));
	}

	@Test
	public void viewerShowsPhotoAsImageAndVideoAsLoopingVideo() throws Exception {
		ViewActivity photo = view(newPhoto());
		assertEquals(View.VISIBLE, photo.findViewById(R.id.view_image).getVisibility());
		// A photo path shows only the image view, decoded at its 8 pixel width.
		assertEquals(View.GONE, photo.findViewById(R.id.view_video).getVisibility());
		assertEquals(8, photo.photoDrawable.getBitmap().getWidth());

		// The video file need not exist; the viewer only hands its file URI to the VideoView.
		String path = Util.newVideoPath(context);
		ViewActivity video = view(path);
		VideoView videoView = video.findViewById(R.id.view_video);
		assertEquals(Uri.fromFile(new File(path)).toString(), shadowOf(videoView).getVideoURIString());
		// The viewer is the prepared listener, and on prepare it sets the player to loop.
		assertEquals(video, shadowOf(videoView).getOnPreparedListener());
		MediaPlayer player = new MediaPlayer();
		video.onPrepared(player);
		assertTrue(player.isLooping());
	}

	@Test
	public void shareOffersChooserWithTheFile() throws Exception {
		String path = newPhoto();
		ViewActivity activity = view(path);
		activity.findViewById(R.id.share).performClick();
		Intent send = sent(activity);
		// A photo goes out as ACTION_SEND of type image/jpeg with its file URI as the stream.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareToInstagramOnlyWhenItIsThere() throws Exception {
		ViewActivity activity = view(newPhoto());
		// With no activity resolving the send, a toast shows and nothing starts.
		activity.findViewById(R.id.shareig).performClick();
		assertEquals(activity.getString(R.string.msg_no_instagram), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Registers an activity for ACTION_SEND of image/jpeg under the package this button
		// targets; the next share is then sent to that package only.
		ResolveInfo instagram = new ResolveInfo();
		instagram.activityInfo = new ActivityInfo();
		instagram.activityInfo.packageName = "com.instagram.android";
		instagram.activityInfo.name = "Share";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/jpeg"), instagram);
		activity.findViewById(R.id.shareig).performClick();
		assertEquals("com.instagram.android", sent(activity).getPackage());
	}

	@Test
	public void deleteAsksFirstThenRemovesFileAndRecord() throws Exception {
		String path = newPhoto();
		MediaDb.register(context, path);
		ViewActivity activity = view(path);
		activity.findViewById(R.id.delete).performClick();
		// Answering no keeps the file and the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(path).exists());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.delete).performClick();
		// Answering yes removes the file and its record and closes the viewer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
		assertTrue(MediaDb.list(context).isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void albumListsNewestFirstAndOpensTheTappedOne() throws Exception {
		String photo = newPhoto();
		String video = Util.newVideoPath(context);
		// Registered second, the video gets the higher id and so the first row.
		MediaDb.register(context, photo);
		MediaDb.register(context, video);
		ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class).setup();
		ListView list = controller.get().listView;
		assertEquals(2, list.getCount());
		assertEquals(video, list.getItemAtPosition(0));
		// Row 1 is the photo, so the tap opens the viewer with its path.
		shadowOf(list).performItemClick(1);
		assertEquals(photo, shadowOf(controller.get()).getNextStartedActivity().getStringExtra("path"));

		MediaDb.delete(context, video);
		// Pausing and resuming reruns onResume, which reloads the list without the deleted video.
		controller.pause().resume();
		assertEquals(1, list.getCount());
	}
}

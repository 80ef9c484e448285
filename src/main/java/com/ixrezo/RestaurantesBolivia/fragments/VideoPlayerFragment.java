package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * Plays the video of an ad. It sits in layout preview_video_add under id video_customize and
 * plays the URL that the ad pagers store with Utils.setPath_video() just before inflating that
 * layout. The pagers remove it from the activity's FragmentManager when the ad dialog closes.
 */
public class VideoPlayerFragment extends Fragment {

	private VideoView videoView;

	public VideoPlayerFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		videoView = new VideoView(getActivity());
		frame.addView(videoView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		MediaController mediaController = new MediaController(getActivity());
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		// Playback starts as soon as the stream is ready.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				videoView.start();
			}
		});

		// No URL stored means there is nothing to play: the frame stays empty.
		String pathVideo = Utils.getPath_video();
		if (pathVideo != null) {
			videoView.setVideoURI(Uri.parse(pathVideo));
		}
		return frame;
	}

	@Override
	public void onDestroyView() {
		// The dialog holding this view is gone; release the player.
		videoView.stopPlayback();
		super.onDestroyView();
	}
}

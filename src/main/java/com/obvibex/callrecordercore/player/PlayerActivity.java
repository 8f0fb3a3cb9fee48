package com.obvibex.callrecordercore.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.AppUtils;
import com.obvibex.callrecordercore.CallRecord;
import com.obvibex.callrecordercore.Logger;
import com.solsalia.audio.player.PlayerControl;

import java.io.IOException;

/**
 * Plays the recording named by the intent extras ("path", "name", "contactkey", "source_type";
 * CommentsFragment reads "id") and pages between the contact photo and the comments.
 * Subclasses decide how the loudness level reaches the player.
 */
public abstract class PlayerActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener {
	protected PlayerControl player = null;
	protected Context context = null;
	private ImageButton playButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.player_activity);
		AppUtils.setupActivity(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getContactName());

		ViewPager pager = (ViewPager) findViewById(R.id.viewPagerPlayer);
		pager.setAdapter(new PlayerPagerAdapter(getSupportFragmentManager(), this));

		playButton = (ImageButton) findViewById(R.id.imageButtonPlayPause);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPlaying(!player.isPlaying());
			}
		});

		player = new PlayerControl();
		String path = AppUtils.normalizePath(getIntent().getStringExtra("path"));
		try {
			player.open(path, this);
		} catch (IOException e) {
			// The player stays unprepared, so play and pause do nothing.
			Logger.error("PlayerActivity", "Cannot open " + path, e);
			Toast.makeText(this, R.string.player_cannot_open, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		player.release();
		super.onDestroy();
	}

	/**
	 * Hands the current loudness level to the player; called before playback starts.
	 */
	protected abstract void applyLoudness();

	@Override
	public void onCompletion(MediaPlayer mp) {
		updatePlayButton();
	}

	public void setPlaying(boolean playing) {
		if (playing) {
			applyLoudness();
			player.play();
		} else {
			player.pause();
		}
		updatePlayButton();
	}

	private void updatePlayButton() {
		playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
	}

	/**
	 * Read from the intent rather than from fields, because fragments restored in
	 * super.onCreate ask before this activity's onCreate has run.
	 */
	public int getSourceType() {
		return getIntent().getIntExtra("source_type", 0);
	}

	public String getContactName() {
		return getIntent().getStringExtra("name");
	}

	public Bitmap getContactPhoto() {
		return CallRecord.loadContactPhoto(getIntent().getStringExtra("contactkey"), this, 0);
	}

	/**
	 * Editing a comment pauses playback unless a subclass returns true.
	 */
	public boolean isCommentPauseDisabled() {
		return false;
	}
}

/*
 * Shows the user's own custom pops as a category screen and adds four creation buttons, each
 * launching the custom pop creator with a different "action" extra (video gallery, photo gallery,
 * video camera, camera). The list comes from the application's pop list filtered to custom pops.
 * After the screen's first appearance it is rebuilt on every resume, so pops made in the creator
 * show up on return.
 */
package com.melvinor.ui.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvinor.PopsApp;
import com.melvinor.app.R;
import com.melvinor.common.data.Pop;
import com.melvinor.ui.CustomPopCreatorBase;
import com.melvinor.ui.CustomPopCreatorLauncher;
import com.melvinor.ui.android.views.CreatePopButton;

import java.util.ArrayList;

public class MyPopsActivity extends CategoryActivity {

	/**
	 * False until the first onResume completes, so that first resume skips refreshAdapter and
	 * every later resume reloads the list.
	 */
	private boolean mRefreshAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Buttons are wired only when the base class reports it initialized; otherwise no view
		// lookups are made.
		if (isInitialized()) {
			initCreateButtons();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mRefreshAdapter) {
			refreshAdapter(getPops());
		}

		// Set after the check, so only resumes after the first one refresh.
		mRefreshAdapter = true;
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_my_pops;
	}

	@Override
	protected String getGroupTitle() {
		return getString(R.string.my_pops);
	}

	@Override
	protected ArrayList<Pop> getPops() {
		// Builds a new list holding only custom pops, in the app's order, and leaves the app's own
		// list unchanged; an empty source gives an empty list.
		ArrayList<Pop> retVal = new ArrayList<Pop>();
		ArrayList<Pop> pops = ((PopsApp) getApplication()).getMyPops();
		for (Pop pop : pops) {
			if (pop.isCustomPop()) {
				retVal.add(pop);
			}
		}
		return retVal;
	}

	private void initCreateButtons() {
		// Each of the four buttons gets a normal and a selected drawable, then starts the creator
		// launcher; they differ only in those drawables and the action constant.
		CreatePopButton selectVideo = (CreatePopButton) findViewById(R.id.select_video);
		selectVideo.setImageState(R.drawable.select_video, R.drawable.select_video_selected);
		selectVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = createCustomCreatorBaseIntent();
				intent.putExtra("action", CustomPopCreatorBase.ACTION_VIDEO_GALLERY);
				startActivity(intent);
			}
		});

		CreatePopButton selectPhoto = (CreatePopButton) findViewById(R.id.select_photo);
		selectPhoto.setImageState(R.drawable.select_photo, R.drawable.select_photo_selected);
		selectPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = createCustomCreatorBaseIntent();
				intent.putExtra("action", CustomPopCreatorBase.ACTION_GALLERY);
				startActivity(intent);
			}
		});

		CreatePopButton shootVideo = (CreatePopButton) findViewById(R.id.shoot_video);
		shootVideo.setImageState(R.drawable.shoot_video, R.drawable.shoot_video_selected);
		shootVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = createCustomCreatorBaseIntent();
				intent.putExtra("action", CustomPopCreatorBase.ACTION_VIDEO_CAMERA);
				startActivity(intent);
			}
		});

		CreatePopButton takePhoto = (CreatePopButton) findViewById(R.id.take_photo);
		takePhoto.setImageState(R.drawable.take_picture, R.drawable.take_picture_selected);
		takePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = createCustomCreatorBaseIntent();
				intent.putExtra("action", CustomPopCreatorBase.ACTION_CAMERA);
				startActivity(intent);
			}
		});
	}

	private Intent createCustomCreatorBaseIntent() {
		// A new explicit Intent for each click, so an extra put for one button never carries over
		// to another.
		return new Intent(this, CustomPopCreatorLauncher.class);
	}
}

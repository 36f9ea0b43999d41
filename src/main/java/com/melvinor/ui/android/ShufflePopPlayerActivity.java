package com.melvinor.ui.android;

import android.content.Intent;

import com.melvinor.ShuffleRefresher;
import com.melvinor.common.data.Pop;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Previews a shuffle pack (extra "pop" is the shuffle pop): the pack's pops (extra "pop_list")
 * play one after another in random order, each once; replay shows after the last.
 */
public class ShufflePopPlayerActivity extends PopPlayerActivity {

	public static final String EXTRA_POP_LIST = "pop_list";
	public static final String EXTRA_PACK_NAME = "pack_name";

	private ArrayList<Pop> mPops;
	private int mIndex;

	@Override
	protected boolean init() {
		if (!super.init()) {
			return false;
		}
		mPops = new ArrayList<Pop>();
		ArrayList<Pop> pops = getIntent().getParcelableArrayListExtra(EXTRA_POP_LIST);
		if (pops != null) {
			for (Pop pop : pops) {
				// The shuffle pop itself is left out, so only the pack's own pops play.
				if (!pop.isShufflePop()) {
					mPops.add(pop);
				}
			}
		}
		// With nothing playable the screen closes here. The later get(0) calls rely on mPops
		// having at least one pop.
		if (mPops.isEmpty()) {
			finish();
			return false;
		}
		Collections.shuffle(mPops);
		setTitle(getIntent().getStringExtra(EXTRA_PACK_NAME));
		return true;
	}

	@Override
	protected void onActivityCreated() {
		mIndex = 0;
		loadVideo(mPops.get(mIndex));
	}

	@Override
	protected void showReplay() {
		// Replay shows only at the last pop. For example, with 3 pops it shows at index 2 but not
		// at 0 or 1.
		if (mIndex >= mPops.size() - 1) {
			super.showReplay();
		}
	}

	@Override
	protected void onVideoComplete() {
		// Each completion moves one pop on and stops at the last, so every pop plays once.
		if (mIndex < mPops.size() - 1) {
			mIndex++;
			loadVideo(mPops.get(mIndex));
		}
	}

	@Override
	protected void bindPop(long contactId, String contactName) {
		super.bindPop(contactId, contactName);

		// messages pick the pack's pops from My Pops, so the pack is fetched there
		Intent intent = new Intent(this, ShuffleRefresher.class);
		// All listed pops belong to the one pack, so the first one's group id stands for the pack,
		// whatever order the shuffle gave.
		intent.putExtra(ShuffleRefresher.EXTRA_GROUP_ID, mPops.get(0).getGroupId());
		startService(intent);
	}
}

/*
 * Shows a group's pops in a list whose rows hold three cards each, and handles unlocking a locked
 * group. onCreate builds the views only when the base reports the app initialized; it reads the
 * group from the intent, and mLocked then decides whether the unlock controls are wired. A card
 * tap goes through isPopLocked: a locked card opens the popup, the shuffle card starts the shuffle
 * player with the whole pack, and any other card starts the single pop player. A successful
 * purchase or enough invited friends calls unlockGroup, which clears mLocked and redraws the cards
 * without lock badges. getLayout, getGroupTitle and getPops are protected so a subclass can supply
 * another layout, title and pop list.
 */
package com.melvinor.ui.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvinor.ImageLoader;
import com.melvinor.PopsApp;
import com.melvinor.app.R;
import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.common.data.PopsLockManager;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.ui.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The pops of one group (extra "group"), three cards a line. A locked group shows its lock and
 * offers the unlock: buying it, or inviting Facebook friends.
 */
public class CategoryActivity extends PurchaseActivity {

	/**
	 * Key of the intent extra that carries the PopGroup as a Parcelable.
	 */
	public static final String EXTRA_GROUP = "group";

	// friends to invite, counted over all invites, before an invite unlocks a group
	private static final int FRIENDS_TO_UNLOCK = 3;

	private PopGroup mGroup;
	/**
	 * Set in onCreate from the group's own lock state and cleared by unlockGroup; it gates the
	 * lock badges and the popup handling of back.
	 */
	private boolean mLocked;
	private PopsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app isn't initialized, no content view or adapter is set, so the fields stay
		// null and false.
		if (isInitialized()) {
			mGroup = getIntent().getParcelableExtra(EXTRA_GROUP);
			setContentView(getLayout());

			TextView title = (TextView) findViewById(R.id.group_title);
			title.setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));
			title.setText(getGroupTitle());
			findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			// A missing group counts as unlocked, so no unlock controls are wired.
			mLocked = mGroup != null && mGroup.isLocked(this);
			mAdapter = new PopsAdapter(this, getPops());
			((ListView) findViewById(R.id.grid)).setAdapter(mAdapter);

			if (mLocked) {
				initUnlock();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open unlock popup; the screen is left only when no popup is
		// showing.
		if (mLocked && hideUnlockPopup()) {
			return;
		}
		super.onBackPressed();
	}

	protected int getLayout() {
		return R.layout.activity_group;
	}

	protected String getGroupTitle() {
		return mGroup.getName();
	}

	protected ArrayList<Pop> getPops() {
		return mGroup.getPops();
	}

	protected void refreshAdapter(ArrayList<Pop> pops) {
		mAdapter.setPops(pops);
	}

	@Override
	protected void onConfirmFinished(boolean success) {
		// On success the whole group is unlocked; otherwise a toast says it stayed locked.
		if (success) {
			unlockGroup();
		} else {
			Toast.makeText(this, R.string.category_not_unlocked, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onFriendsInvited(int count) {
		// The running total lives in preferences and is shared by all groups: 2 invited earlier
		// plus 1 now gives 3, which meets FRIENDS_TO_UNLOCK and unlocks; 1 plus 1 gives 2 and only
		// refreshes the button text. The total is kept after an unlock.
		int invited = Pref.getPrefInt("invited_friends", 0) + count;
		Pref.setPrefInt("invited_friends", invited);
		if (invited >= FRIENDS_TO_UNLOCK) {
			trackEvent("content", "pack-unlock", getGroupLabel(), null);
			unlockGroup();
			postUnlockCategory(mGroup);
		} else {
			updateInviteText();
		}
	}

	private String getGroupLabel() {
		// Label for tracked events: a group named Party with id 7 gives "Party-7".
		return mGroup.getName() + "-" + mGroup.getId();
	}

	private boolean isPopLocked(Pop pop) {
		PopsLockManager lm = ((PopsApp) getApplication()).getPopsLockManager();
		// A card counts as locked only when the group is locked, the card isn't the shuffle card,
		// its lock value isn't 1, and the lock manager still reports the pop as locked.
		return mLocked && !pop.isShufflePop() && pop.getLock() != 1 && lm.isPopLocked(pop);
	}

	private void onPopClicked(Pop pop) {
		if (isPopLocked(pop)) {
			showUnlockPopup();
			return;
		}

		Intent intent;
		if (pop.isShufflePop()) {
			// the shuffle card plays the whole pack; its image names the pack as "shuffle-<id>"
			Pop shufflePop = new Pop(Pop.SHUFFLE_POP_ID);
			shufflePop.setGroupId(mGroup.getId());
			shufflePop.setSmallImageURL("shuffle-" + mGroup.getId());
			// The shuffle player receives the pack's full pop list and its name, alongside the new
			// Pop built with SHUFFLE_POP_ID.
			intent = new Intent(this, ShufflePopPlayerActivity.class);
			intent.putParcelableArrayListExtra("pop_list", mGroup.getPops());
			intent.putExtra("pack_name", mGroup.getName());
			intent.putExtra("pop", shufflePop);
		} else {
			intent = new Intent(this, PopPlayerActivity.class);
			intent.putExtra("pop", pop);
		}
		startActivity(intent);
	}

	/* -------------------------------------------------------------------------
	 * unlock
	 * -------------------------------------------------------------------------
	 */

	private void initUnlock() {
		// Runs once, from onCreate, for a locked group; it wires the unlock button, the popup, and
		// the popup's close, buy and invite buttons.
		View unlock = findViewById(R.id.unlock_button);
		unlock.setVisibility(View.VISIBLE);
		unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUnlockPopup();
			}
		});

		// the empty listener keeps taps from reaching the cards under the popup
		findViewById(R.id.invite_popup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideUnlockPopup();
			}
		});

		((TextView) findViewById(R.id.unlock_title)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));
		((TextView) findViewById(R.id.unlock_text)).setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));

		TextView buy = (TextView) findViewById(R.id.buy_button);
		buy.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		String price = Pref.getPrefString("unlock_pack_price");
		// With no stored price the button shows the plain unlock text. Otherwise String.replace
		// swaps every capital X in the buy_x text for the price, including any X that isn't the
		// placeholder.
		if (TextUtils.isEmpty(price)) {
			buy.setText(R.string.unlock);
		} else {
			buy.setText(getString(R.string.buy_x).replace("X", price));
		}
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("content", "pack-unlock-buy", getGroupLabel(), null);
				purchase(SKU_UNLOCK_PACK);
			}
		});

		((TextView) findViewById(R.id.invite_button_text)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		updateInviteText();
		findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteToUnlock();
			}
		});
	}

	private void updateInviteText() {
		// Friends still needed, never below 1: with 1 invited it shows 2, and with 3 or more it
		// shows 1 rather than 0.
		int left = Math.max(1, FRIENDS_TO_UNLOCK - Pref.getPrefInt("invited_friends", 0));
		((TextView) findViewById(R.id.invite_button_text)).setText(
				getString(R.string.invite_x_friends).replace("X", "" + left));
	}

	private void showUnlockPopup() {
		findViewById(R.id.invite_popup).setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true only when the popup was open and is now hidden, which lets onBackPressed
	 * consume the back press.
	 */
	private boolean hideUnlockPopup() {
		View popup = findViewById(R.id.invite_popup);
		if (popup.getVisibility() == View.VISIBLE) {
			popup.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void unlockGroup() {
		((PopsApp) getApplication()).getPopsLockManager().unlockPops(mGroup.getPops());
		// Clearing the flag makes isPopLocked false for every card, so the redraw below drops the
		// lock badges.
		mLocked = false;
		hideUnlockPopup();
		findViewById(R.id.unlock_button).setVisibility(View.GONE);
		mAdapter.notifyDataSetChanged();
		Toast.makeText(this, R.string.category_unlocked, Toast.LENGTH_LONG).show();
	}

	/* -------------------------------------------------------------------------
	 * adapter: each line holds three pop cards
	 * -------------------------------------------------------------------------
	 */

	private class PopsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<Pop> mPops;
		private int mCardWidth;

		public PopsAdapter(Context context, ArrayList<Pop> pops) {
			mInflater = LayoutInflater.from(context);
			mPops = pops;
			// three cards with 10dp around each, at the trending cards' height-to-width ratio
			mCardWidth = (ViewUtils.getScreenSize(context).x - ViewUtils.DPIToPixels(context, 3 * 10 + 10)) / 3;
		}

		public void setPops(ArrayList<Pop> pops) {
			mPops = pops;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Rows needed at three cards each, rounded up: 7 pops give (7+2)/3 = 3 rows, 6 give 2,
			// and 0 give 0.
			return (mPops.size() + 2) / 3;
		}

		@Override
		public Object getItem(int position) {
			// A row holds three cards, not one item; each card carries its Pop in its view tag
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and sized only when none is recycled; its three cards are kept in
			// the row's tag so rebinding finds them without searching the row again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_pop_line, parent, false);
				View[] items = new View[] { convertView.findViewById(R.id.item_1),
						convertView.findViewById(R.id.item_2), convertView.findViewById(R.id.item_3) };
				for (View item : items) {
					ImageView image = (ImageView) item.findViewById(R.id.image);
					ViewGroup.LayoutParams lp = image.getLayoutParams();
					lp.width = mCardWidth;
					// The height keeps a 1.5392 ratio to the width. If the 40dp of margins come to
					// 120px on a 1080px-wide screen, a card is (1080-120)/3 = 320px wide and
					// (int)(320*1.5392) = 492px tall.
					lp.height = (int) (mCardWidth * 1.5392f);
					image.setLayoutParams(lp);
					// The listener reads the Pop from the card's tag at tap time, so it stays
					// correct after the row is reused for other pops.
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onPopClicked((Pop) v.getTag());
						}
					});
				}
				convertView.setTag(items);
			}

			View[] items = (View[]) convertView.getTag();
			for (int i = 0; i < 3; i++) {
				// Card i of a row shows pop position*3+i: row 2, card 1 shows pop 7.
				int index = position * 3 + i;
				if (index < mPops.size()) {
					Pop pop = mPops.get(index);
					items[i].setVisibility(View.VISIBLE);
					items[i].setTag(pop);
					ImageView image = (ImageView) items[i].findViewById(R.id.image);
					if (pop.isShufflePop()) {
						image.setImageResource(R.drawable.shuffle_card);
					} else if (pop.isCustomPop()) {
						ImageLoader.with(CategoryActivity.this).load(new File(pop.getImageSmallURL())).into(image);
					} else {
						ImageLoader.with(CategoryActivity.this).load(pop.getImageSmallURL()).into(image);
					}
					// The badge follows isPopLocked, so notifyDataSetChanged after an unlock hides
					// it.
					items[i].findViewById(R.id.lock).setVisibility(isPopLocked(pop) ? View.VISIBLE : View.GONE);
				} else {
					// INVISIBLE rather than GONE keeps the empty slots' space in the row layout.
					items[i].setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}
}

/*
 * Shows the episode list in a RecyclerView and styles each row by whether its video is in app
 * storage, is downloading, or is free, purchased or locked; tapping a row selects it, previews it
 * or leads to a download. The choose_santa_preference integer picks the catalog that drives file
 * names and thumbnails: 0 for EpisodeCatalog, 1 for BritishEpisodeStore. onCreate loads both
 * catalogs into position-indexed arrays and builds the adapter, then initViews fills the file-name
 * arrays read during binding. Rows and background threads share DownloadState's static fields,
 * where currentPosition 999 means no row is downloading.
 */
package com.fenvotec.videocallsanta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvotec.videocallsanta.Data.database.PurchaseDatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Popup.DialogPreview;
import com.fenvotec.videocallsanta.Popup.DownloadConfirmDialog;
import com.fenvotec.videocallsanta.episode.BritishEpisodeStore;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;
import com.fenvotec.videocallsanta.download.DownloadState;
import com.fenvotec.videocallsanta.model.EpisodeItem;
import com.fenvotec.videocallsanta.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EpisodeActivity extends AppCompatActivity {

	public static Activity activityRef = null;
	/**
	 * An inner, non-static adapter, so binding can call the activity's getFilesDir, getString,
	 * queryPurchased and openPreview and read its file-name arrays directly.
	 */
	public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

		private List<EpisodeItem> episodes;
		private Context context;
		private DownloadState downloadHolder = null;

		private int episodeCount;

		/**
		 * Looks up each row's child views once per inflated row, so every later bind reuses the
		 * cached references instead of searching the view tree again.
		 */
		class EpisodeViewHolder extends RecyclerView.ViewHolder {
			LinearLayout itemButton;
			ImageView thumbnail;
			AppCompatTextView titleText;
			AppCompatTextView descriptionText;
			ImageView newBadge;
			ImageView stateIcon;
			ImageView checkIcon;
			ProgressBar progressBar;

			ImageButton previewButton;
			ImageButton siblingsButton;


			public EpisodeViewHolder(View v) {
				super(v);

				itemButton = v.findViewById(R.id.episode_item_btn);
				thumbnail = v.findViewById(R.id.episode_item_thumbnail);
				titleText = v.findViewById(R.id.episode_title);
				descriptionText = v.findViewById(R.id.episode_text);
				newBadge = v.findViewById(R.id.episode_item_new_badge);
				stateIcon = v.findViewById(R.id.episode_item_state_icon);
				checkIcon = v.findViewById(R.id.episode_item_check);
				progressBar = v.findViewById(R.id.circle_item_progress_bar);
				previewButton = v.findViewById(R.id.episode_preview_btn);
				siblingsButton = v.findViewById(R.id.change_siblings_btn);

			}



		}

		/**
		 * Keeps the given list object itself, so items added to it later appear after a notify
		 * call.
		 */
		public EpisodeAdapter(Context context, List<EpisodeItem> episodes) {

			this.episodes = episodes;
			this.context = context;
		}

		@Override
		public int getItemCount() {
			// A null list gives an empty list view rather than an exception.
			return (null != episodes ? episodes.size() : 0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Strips a ".png" suffix and resolves the rest as a drawable in this app's package, so
		 * "thumb.png" is looked up as "drawable/thumb"; getIdentifier returns 0 when no such
		 * drawable exists.
		 */
		private int getDrawableId(Context context, String imgName) {
			// 1 - we will get the Resources object
			Resources resources = context.getResources();
			// 2 - we get the id of the image saving the name and the type of our resource (drawable, string, layout etc.)
			return resources.getIdentifier("drawable/" + imgName.replace(".png", ""), null, context.getPackageName());
		}


		@Override
		public void onBindViewHolder(final EpisodeViewHolder holder, final int position) {
			// Binding runs for every row each time notifyDataSetChanged is called, which happens
			// about once a second while a download runs, so each step here repeats often.
			final EpisodeItem episode = episodes.get(position);

			holder.thumbnail.setImageBitmap(episode.getThumbnail());

			// Both files are built for every row whatever catalog is chosen; the array index is
			// the adapter position, so these arrays must be at least as long as the list.
			final File originalFile = new File(getFilesDir() + "/" , episodeFileNames[position]);
			final File britishFile = new File(getFilesDir() + "/", britishEpisodeFileNames[position]);

			// Loaded on every bind but started only on the row whose download is running.
			final Animation animation_download = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_anim);

			// For a value other than 0 or 1 neither branch runs, so a recycled row keeps the tint,
			// icons and listeners from its previous bind.
			if(PreferenceStore.getInt(context, getString(R.string.choose_santa_preference)) == 0){
				// The first episode is always shown unlocked and without a state icon, whether or
				// not its file exists.
				if(position==0){
					holder.thumbnail.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
					holder.stateIcon.setVisibility(View.GONE);
				} else if(position<3){
					if(originalFile.exists()){
						// The row counts as downloading only when the running download is at this
						// position and is of the original type; a British download at the same
						// position leaves this row un-dimmed.
						if(DownloadState.downloading &&
								position == DownloadState.currentPosition &&
								DownloadState.downloadType.equals(getString(R.string.downloading_original))){

							// Alpha 117 out of 255 lays roughly 46 percent black over the
							// thumbnail to mark it as not ready.
							holder.thumbnail.setColorFilter(Color.argb(117, 0,0 ,0), PorterDuff.Mode.SRC_ATOP);
							holder.stateIcon.setVisibility(View.VISIBLE);

						} else {

							// Multiplying by white leaves every colour unchanged, which clears any
							// dark tint this recycled holder carried from another row.
							holder.thumbnail.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
							holder.stateIcon.setVisibility(View.GONE);
						}
					} else {

						holder.thumbnail.setColorFilter(Color.argb(117, 0,0 ,0), PorterDuff.Mode.SRC_ATOP);
						holder.stateIcon.setVisibility(View.VISIBLE);
						// Episodes at positions 1 and 2 without a local file get the free icon, so
						// they never consult the purchase table.
						holder.stateIcon.setImageResource(R.drawable.f11_btn_personalize_video_free);
					}

					if(!episode.isNew()){
						holder.newBadge.setVisibility(View.GONE);
					} else {
						holder.newBadge.setVisibility(View.VISIBLE);
					}
				} else {
					if(originalFile.exists()){

						if(DownloadState.downloading &&
								position == DownloadState.currentPosition &&
								DownloadState.downloadType.equals(getString(R.string.downloading_original))){

							holder.thumbnail.setColorFilter(Color.argb(117, 0,0 ,0), PorterDuff.Mode.SRC_ATOP);
							holder.stateIcon.setVisibility(View.VISIBLE);

						} else {
							holder.thumbnail.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
							holder.stateIcon.setVisibility(View.GONE);
						}
						holder.newBadge.setVisibility(View.GONE);


					} else {
						holder.thumbnail.setColorFilter(Color.argb(117, 0,0 ,0), PorterDuff.Mode.SRC_ATOP);
						holder.stateIcon.setVisibility(View.VISIBLE);

						// The purchase table returns "1" for a bought episode, shown as a download
						// arrow; any other value, including the empty string for a missing row,
						// shows the lock.
						holder.stateIcon.setImageResource(queryPurchased(episode.getTitle()).equals("1")
								? R.drawable.btn_personalize_video_download_arrow
								: R.drawable.f11_btn_personalize_video_locked);
						if(!episode.isNew()){
							holder.newBadge.setVisibility(View.GONE);
						} else {
							holder.newBadge.setVisibility(View.VISIBLE);
						}
					}
				}
				// Tapping the row opens the preview screen and rebinds only this row.
				holder.itemButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPreview(position);
						notifyItemChanged(position);
					}
				});
				holder.thumbnail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLog.log(logTag, "iconImage click positoin "+position);
					}
				});
				// The siblings toggle appears only on the row at position 23.
				holder.siblingsButton.setVisibility(position == 23 ? View.VISIBLE : View.GONE );
				// Each tap advances the stored choice in a fixed cycle, brother-and-sister to
				// brother to sister and back, and swaps the button image to match before saving.
				holder.siblingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String newSiblingsType = null;

						if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))){
							newSiblingsType = getString(R.string.select_siblings_bro);
							holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep2_bro);
						}else if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))){
							newSiblingsType = getString(R.string.select_siblings_sis);
							holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep3_sis);
						}else if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))){
							newSiblingsType = getString(R.string.select_siblings_bro_sis);
							holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep1_brosis);
						}

						PreferenceStore.putString(getApplicationContext(), "SELECT_SIBLINGS", newSiblingsType);
					}
				});
				// On every bind the button image is reset from the stored choice, so a recycled
				// row shows the current setting rather than what it showed before.
				if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))){
					holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep1_brosis);
				}else if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))){
					holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep2_bro);
				}else if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))){
					holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep3_sis);
				}

				// Replaces the bitmap set at the start of binding with the drawable named in the
				// catalog for this position.
				holder.thumbnail.setImageResource(getDrawableId(getApplicationContext(), EpisodeCatalog.getInstance(context).getThumbnailName(position)));
			} else if(PreferenceStore.getInt(context, getString(R.string.choose_santa_preference)) == 1){
				// Mirrors the original branch, but checks britishFile and the British download
				// type.
				if(position==0){
					holder.thumbnail.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
					holder.stateIcon.setVisibility(View.GONE);
				} else if(position<3){
					if(britishFile.exists()){
						if(DownloadState.downloading &&
								position == DownloadState.currentPosition &&
								DownloadState.downloadType.equals(getString(R.string.downloading_british))){

							holder.thumbnail.setColorFilter(Color.argb(117, 0,0 ,0), PorterDuff.Mode.SRC_ATOP);
							holder.stateIcon.setVisibility(View.VISIBLE);

						} else {

							holder.thumbnail.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
							holder.stateIcon.setVisibility(View.GONE);
						}
					} else {

						holder.thumbnail.setColorFilter(Color.argb(117, 0,0 ,0), PorterDuff.Mode.SRC_ATOP);
						holder.stateIcon.setVisibility(View.VISIBLE);
						holder.stateIcon.setImageResource(R.drawable.f11_btn_personalize_video_free);
					}

					if(!episode.isNew()){
						holder.newBadge.setVisibility(View.GONE);
					} else {
						holder.newBadge.setVisibility(View.VISIBLE);
					}
				} else {
					if(britishFile.exists()){

						if(DownloadState.downloading &&
								position == DownloadState.currentPosition &&
								DownloadState.downloadType.equals(getString(R.string.downloading_british))){

							holder.thumbnail.setColorFilter(Color.argb(117, 0,0 ,0), PorterDuff.Mode.SRC_ATOP);
							holder.stateIcon.setVisibility(View.VISIBLE);

						} else {
							holder.thumbnail.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
							holder.stateIcon.setVisibility(View.GONE);
						}
						holder.newBadge.setVisibility(View.GONE);


					} else {
						holder.thumbnail.setColorFilter(Color.argb(117, 0,0 ,0), PorterDuff.Mode.SRC_ATOP);
						holder.stateIcon.setVisibility(View.VISIBLE);

						// Purchase state is looked up by the row title, which comes from
						// EpisodeCatalog, in the same table used for the original branch.
						holder.stateIcon.setImageResource(queryPurchased(episode.getTitle()).equals("1")
								? R.drawable.btn_personalize_video_download_arrow
								: R.drawable.f11_btn_personalize_video_locked);

						if(!episode.isNew()){
							holder.newBadge.setVisibility(View.GONE);
						} else {
							holder.newBadge.setVisibility(View.VISIBLE);
						}
					}
				}

				holder.itemButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPreview(position);
						notifyItemChanged(position);
					}
				});
				// In this branch the separate preview button opens the same preview as a tap on
				// the row.
				holder.previewButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPreview(position);
						notifyItemChanged(position);
					}
				});
				holder.thumbnail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLog.log(logTag, "iconImage click positoin "+position);
					}
				});
				holder.siblingsButton.setVisibility(position == 23 ? View.VISIBLE : View.GONE );
				holder.siblingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String newSiblingsType = null;

						if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))){
							newSiblingsType = getString(R.string.select_siblings_bro);
							holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep2_bro);
						}else if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))){
							newSiblingsType = getString(R.string.select_siblings_sis);
							holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep3_sis);
						}else if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))){
							newSiblingsType = getString(R.string.select_siblings_bro_sis);
							holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep1_brosis);
						}

						PreferenceStore.putString(getApplicationContext(), "SELECT_SIBLINGS", newSiblingsType);
					}
				});

				if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))){
					holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep1_brosis);
				}else if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))){
					holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep2_bro);
				}else if(PreferenceStore.getString(context, "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))){
					holder.siblingsButton.setBackgroundResource(R.drawable.btn_ep3_sis);
				}

				// Thumbnails here come from BritishEpisodeStore, while titles and texts stay those
				// of EpisodeCatalog items.
				holder.thumbnail.setImageResource(getDrawableId(getApplicationContext(), BritishEpisodeStore.getInstance(context).getThumbnailName(position)));
			}

			// A view keeps one click listener, so this one replaces the logging listener set in
			// either branch above and is the one that takes effect.
			holder.thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first episode can be selected at once, since no file check is made for
					// it.
					if(position==0){

						PreferenceStore.putInt(getApplicationContext(), "EPISODE_KEY", position);

						holder.checkIcon.setVisibility(
								PreferenceStore.getInt(getApplicationContext(), "EPISODE_KEY") == position ? View.VISIBLE : View.GONE
						);
						// Rebinding every row makes the previously selected row hide its check
						// mark, because each bind compares EPISODE_KEY with its own position.
						notifyDataSetChanged();

					} else if(PreferenceStore.getInt(getApplicationContext(), getString(R.string.choose_santa_preference)) == 0){

						// Without a local file the tap opens the preview instead of selecting the
						// episode.
						if(!originalFile.exists()){
							openPreview(position);
						} else {

							// An episode whose download is still running cannot be selected yet.
							if (position == DownloadState.currentPosition && DownloadState.downloading) {
								// do nothing
							} else {
								// select this episode
								PreferenceStore.putInt(getApplicationContext(), "EPISODE_KEY", position);

								holder.checkIcon.setVisibility(
										PreferenceStore.getInt(getApplicationContext(), "EPISODE_KEY") == position ? View.VISIBLE : View.GONE
								);
								notifyDataSetChanged();
							}

						}
					} else if(PreferenceStore.getInt(getApplicationContext(), getString(R.string.choose_santa_preference)) == 1){

						if(!britishFile.exists()){
							openPreview(position);
						} else {

							if (position == DownloadState.currentPosition && DownloadState.downloading) {
								// do nothing
							} else {
								// select this episode
								PreferenceStore.putInt(getApplicationContext(), "EPISODE_KEY", position);

								holder.checkIcon.setVisibility(
										PreferenceStore.getInt(getApplicationContext(), "EPISODE_KEY") == position ? View.VISIBLE : View.GONE
								);
								notifyDataSetChanged();
							}

						}

					}
				}
			});
			// 선택된 에피소드 표시
			holder.checkIcon.setVisibility(
					PreferenceStore.getInt(getApplicationContext(), "EPISODE_KEY") == position ? View.VISIBLE : View.GONE
			);
			// Text always comes from the EpisodeItem, which loadEpisodeData built from
			// EpisodeCatalog, whatever catalog is chosen.
			holder.titleText.setText(episode.getTitle());
			holder.descriptionText.setText(episode.getText());

			// The spinning download icon and the progress bar are shown only on the row matching
			// both currentPosition and the download type of the chosen catalog.
			if(PreferenceStore.getInt(context, getString(R.string.choose_santa_preference)) == 0){
				if(DownloadState.downloading &&
						DownloadState.currentPosition == position &&
						DownloadState.downloadType.equals(getString(R.string.downloading_original))){
					holder.stateIcon.startAnimation(animation_download);
					holder.stateIcon.setImageResource(R.drawable.f11_btn_personalize_video_download);

				} else {
					holder.stateIcon.clearAnimation();
				}

				// progress 표시
				holder.progressBar.setVisibility(
						DownloadState.currentPosition == position &&
								DownloadState.downloadType.equals(getString(R.string.downloading_original))
								? View.VISIBLE : View.INVISIBLE
				);
			} else if(PreferenceStore.getInt(context, getString(R.string.choose_santa_preference)) == 1){
				if(DownloadState.downloading &&
						DownloadState.currentPosition == position &&
						DownloadState.downloadType.equals(getString(R.string.downloading_british))){

					holder.stateIcon.startAnimation(animation_download);
					holder.stateIcon.setImageResource(R.drawable.f11_btn_personalize_video_download);

				} else {

					holder.stateIcon.clearAnimation();
				}

				// progress 표시
				holder.progressBar.setVisibility(
						DownloadState.currentPosition == position &&
								DownloadState.downloadType.equals(getString(R.string.downloading_british))
								? View.VISIBLE : View.INVISIBLE
				);

			}

			// Once no download is running, the first bind sets currentPosition to the 999 marker,
			// so no row matches in later binds and the progress bars and dim states clear.
			if( !DownloadState.downloading
					&& DownloadState.currentPosition != 999){

				DownloadState.currentPosition = 999;
			}

			// The same shared progress value is written to every row's bar, but only the
			// downloading row shows its bar; mutate gives this bar's drawable its own state, apart
			// from other views that use the same resource.
			holder.progressBar.invalidate();
			holder.progressBar.setProgress(DownloadState.progress);
			holder.progressBar.getProgressDrawable().mutate();

		}

		@Override
		public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflating without a parent drops the root layout parameters in the row layout, so
			// full width and wrapped height are set here by hand.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_episode, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			));
			// Reloads the catalog and its count each time a new row holder is created.
			EpisodeCatalog.getInstance(context).load();
			episodeCount = EpisodeCatalog.getInstance(context).getCount();

			return new EpisodeViewHolder(view);
		}

		/**
		 * The position is not used; the whole list is rebound so every row picks up the current
		 * DownloadState.
		 */
		public void onDownloadProgress(int position){

			notifyDataSetChanged();
		}
	}

	private Handler handler = new Handler();


	/**
	 * Holds the runtime class name, used as the tag for row click logs.
	 */
	final String logTag = getClass().getName();
	int unusedIndex = 0;
	int unusedCount = 0;

	/**
	 * Parallel arrays indexed by episode position; all of them, the British ones included, are
	 * sized from EpisodeCatalog's count.
	 */
	String[] episodeNames;
	String[] britishTitles;

	/**
	 * One confirmation dialog per episode for each catalog, created in onCreate.
	 */
	DownloadConfirmDialog[] originalDownloadDialogs;
	DownloadConfirmDialog[] britishDownloadDialogs;

	String[] originalDescriptions;
	String[] britishDescriptions;

	String[] originalFileNames;
	String[] britishFileNames;

	String[] episodeListTitles;
	String[] episodeFileNames;
	String[] britishEpisodeFileNames;

	private int unusedValue = 0;

	/**
	 * The position both download dialog listeners act on; it must be set to the episode being
	 * confirmed before its dialog's button is tapped.
	 */
	public int selectedPosition = 0;

	ImageView siblingsButton;

	BaseApplication app;

	ImageButton closeButton;
	/**
	 * Static, so the flag outlives this instance: onStart sets it and goToMain clears it.
	 */
	static boolean stackHidden = false;


	/**
	 * Backing list handed to the adapter; loadEpisodeData appends one item per episode to it.
	 */
	List<EpisodeItem> episodeItems = new ArrayList<>();
	List<EpisodeItem> entries = new ArrayList<>();
	Bitmap[] thumbnails;
	String[] thumbnailNames;
	String[] britishThumbnailNames;

	String[] episodeTitles;
	String[] episodeTexts;
	String[] episodeImageNames;
	boolean[] newFlags;

    PurchaseDatabaseHelper dbHelper;
    SQLiteDatabase database;
    Cursor cursor;

	EpisodeAdapter adapter;
	RecyclerView recyclerView;

	File episodeFile;

	int episodeCount;

	/**
	 * Reads the purchased column for the row whose episode equals the given name, using a bound
	 * parameter; when no row matches it returns the empty string, and when several match it
	 * returns the first.
	 */
	private String queryPurchased(String episodeName){
		// episode name DB query
		dbHelper = PurchaseDatabaseHelper.getInstance(this);
		database = dbHelper.getReadableDatabase();
		String query = "SELECT " + "purchased"
				+ " FROM " + "OriginalEpisodes"
				+ " WHERE " + "episode" + "=?";

		cursor = database.rawQuery(query, new String[]{episodeName+""});
		String purchaseResult ="";

		if(cursor.getCount()>0){
			cursor.moveToFirst();
			purchaseResult = cursor.getString(cursor.getColumnIndex("purchased"));
		}
		cursor.close();

		return purchaseResult;
	}

	/**
	 * Returns the local file for the position under the chosen catalog; for any preference other
	 * than 0 or 1 it returns whatever episodeFile last held.
	 */
	private File getEpisodeFile(int position){
		if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 0){
			episodeFile = new File(getFilesDir() + "/",originalFileNames[position]);
		} else if(PreferenceStore.getInt(this, getString(R.string.choose_santa_preference)) == 1){
			episodeFile = new File(getFilesDir() + "/",britishFileNames[position]);
		}
		return episodeFile;
	}

	/**
	 * Must run after setContentView, since it looks up the list view; it also fixes episodeCount,
	 * which initViews and the dialog loops depend on.
	 */
	private void loadEpisodeData(){

        EpisodeCatalog.getInstance(this).load();
		BritishEpisodeStore.getInstance(this).load();


		episodeCount = EpisodeCatalog.getInstance(this).getCount();

		episodeNames = new String[episodeCount];
		britishTitles = new String[episodeCount];

		originalDescriptions = new String[episodeCount];
		britishDescriptions = new String[episodeCount];

		for (int i = 0; i < episodeCount; i++) {
			episodeNames[i] = EpisodeCatalog.getInstance(this).getTitle(i);
			britishTitles[i] = BritishEpisodeStore.getInstance(this).getTitle(i);
			originalDescriptions[i] = EpisodeCatalog.getInstance(this).getDescription(i);
			britishDescriptions[i] = BritishEpisodeStore.getInstance(this).getDescription(i);
		}

		originalFileNames = new String[episodeCount];
		britishFileNames = new String[episodeCount];
		for (int i = 0; i < episodeCount; i++) {
			originalFileNames[i] = EpisodeCatalog.getInstance(this).getFileName(i);
			britishFileNames[i] = BritishEpisodeStore.getInstance(this).getFileName(i);
		}


		thumbnailNames = new String[episodeCount];
		britishThumbnailNames = new String[episodeCount];
		thumbnails = new Bitmap[episodeCount];

		episodeTitles = new String[episodeCount];
		episodeTexts = new String[episodeCount];
		episodeImageNames = new String[episodeCount];
		newFlags = new boolean[episodeCount];
		for (int i = 0; i < episodeCount; i++) {
			thumbnailNames[i] = EpisodeCatalog.getInstance(this).getThumbnailName(i);
			britishThumbnailNames[i] = BritishEpisodeStore.getInstance(this).getThumbnailName(i);

			// Decodes each thumbnail from the drawable resource found by name, keeping one bitmap
			// per episode in memory.
			thumbnails[i] = BitmapFactory.decodeResource(getResources(), getDrawableId(this, thumbnailNames[i]));

			episodeTitles[i] = EpisodeCatalog.getInstance(this).getTitle(i);
			episodeTexts[i] = EpisodeCatalog.getInstance(this).getText(i);
			episodeImageNames[i] = EpisodeCatalog.getInstance(this).getThumbnailName(i);
			newFlags[i] = EpisodeCatalog.getInstance(this).isNew(i);

			EpisodeItem episodeInfo = new EpisodeItem(
					thumbnails[i],
					episodeTitles[i],
					episodeTexts[i],
					0,
					newFlags[i]);

			episodeItems.add(episodeInfo);
		}

		// The adapter shares episodeItems with this activity, so the items built above are what
		// the list shows.
		recyclerView = findViewById(R.id.episode_recyclerview);
		adapter = new EpisodeAdapter(this, episodeItems);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Same name-to-drawable lookup as the adapter's: the ".png" suffix is stripped and the lookup
	 * gives 0 when the drawable is not found.
	 */
	private int getDrawableId(Context context, String imgName) {
		// 1 - we will get the Resources object
		Resources resources = context.getResources();
		// 2 - we get the id of the image saving the name and the type of our resource (drawable, string, layout etc.)
		return resources.getIdentifier("drawable/" + imgName.replace(".png", ""), null, context.getPackageName());
	}

	/**
	 * Returns to MainActivity without starting a new one: REORDER_TO_FRONT brings an existing
	 * instance forward, and SINGLE_TOP reuses it if it is already on top.
	 */
	private void goToMain() {
		AppLog.log("EpisodeActivity", "hideActivityStack");
		if(stackHidden){
			stackHidden = false;
		}
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Left empty; back presses are handled in onKeyDown, which goes to the main screen, and the
	 * default finish from onBackPressed never runs.
	 */
	@Override
	public void onBackPressed(){
	}
	/**
	 * The order matters: the layout first, then the episode data and adapter, then dialogs sized
	 * from the description arrays, and last the file-name arrays that binding reads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_episodes);

		// Keeps the display on while this screen is visible.
		getWindow().addFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

		app = (BaseApplication) getApplicationContext();
		activityRef = this;

		// init episodes
		loadEpisodeData();

		// download confirmation dialogs
		originalDownloadDialogs = new DownloadConfirmDialog[originalDescriptions.length];
		// Each dialog's message joins the episode title and its description on a second line; all
		// dialogs of one catalog share a single listener.
		for (int i = 0; i < originalDescriptions.length; i++) {
			originalDownloadDialogs[i] = new DownloadConfirmDialog(this, "Download " + episodeNames[i] + "? \n" + originalDescriptions[i],
					originalDialogListener);
		}

		britishDownloadDialogs = new DownloadConfirmDialog[britishDescriptions.length];
		for (int i = 0; i < britishDescriptions.length; i++) {
			britishDownloadDialogs[i] = new DownloadConfirmDialog(this, "Download " + britishTitles[i] + "? \n" + britishDescriptions[i],
					britishDialogListener);
		}

		// The list first lays out and binds rows after onCreate returns, so the file-name arrays
		// filled here are in place before any bind reads them.
		initViews();
	}

	/**
	 * The close button is wired to the shared id-switching listener; the file-name arrays built
	 * here are indexed by adapter position during binding.
	 */
	private void initViews() {
		closeButton = findViewById(R.id.episode_close_btn);
		closeButton.setOnClickListener(siblingsClickListener);

		episodeListTitles = new String[episodeCount];
		episodeFileNames = new String[episodeCount];
		britishEpisodeFileNames = new String[episodeCount];
		for (int i = 0; i < episodeCount; i++) {
			episodeListTitles[i] = EpisodeCatalog.getInstance(this).getTitle(i);
			episodeFileNames[i] = EpisodeCatalog.getInstance(this).getFileName(i);
			britishEpisodeFileNames[i] = BritishEpisodeStore.getInstance(this).getFileName(i);
		}

	}

	/**
	 * Dispatches on the clicked view's id, so one listener serves the close button and a siblings
	 * button; ids it does not handle are ignored.
	 */
	ImageButton.OnClickListener siblingsClickListener = new ImageButton.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {


				case R.id.change_siblings_btn:
					String newSiblingsType = null;

					if(PreferenceStore.getString(getApplicationContext(), "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro_sis))){
						newSiblingsType = getString(R.string.select_siblings_bro);
						siblingsButton.setBackgroundResource(R.drawable.btn_ep2_bro);
					}else if(PreferenceStore.getString(getApplicationContext(), "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_bro))){
						newSiblingsType = getString(R.string.select_siblings_sis);
						siblingsButton.setBackgroundResource(R.drawable.btn_ep3_sis);
					}else if(PreferenceStore.getString(getApplicationContext(), "SELECT_SIBLINGS").equals(getString(R.string.select_siblings_sis))){
						newSiblingsType = getString(R.string.select_siblings_bro_sis);
						siblingsButton.setBackgroundResource(R.drawable.btn_ep1_brosis);
					}

					PreferenceStore.putString(getApplicationContext(), "SELECT_SIBLINGS", newSiblingsType);
					break;
				case R.id.episode_close_btn:
					goToMain();
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Starts the download for selectedPosition only when no download is running and the file is
	 * absent, then closes that position's dialog.
	 */
	View.OnClickListener originalDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			downloadIfMissing(selectedPosition);
			originalDownloadDialogs[selectedPosition].dismiss();
		}
	};

	/**
	 * Same as the original listener, but closes the British dialog for selectedPosition; the file
	 * checked still follows the current preference.
	 */
	View.OnClickListener britishDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			downloadIfMissing(selectedPosition);
			britishDownloadDialogs[selectedPosition].dismiss();
		}
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	/**
	 * Back goes to the main screen before the default key handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToMain();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
        AppLog.log("EpisodeActivity", "onResume");

		// Rebinds all rows to show files downloaded or selections changed while this screen was
		// hidden.
		adapter.notifyDataSetChanged();

		// An empty stored value is replaced with the brother-and-sister choice, so the siblings
		// cycle starts from a value it knows.
		if (PreferenceStore.getString(this, "SELECT_SIBLINGS").equals("")) {
			PreferenceStore.putString(this, "SELECT_SIBLINGS", getString(R.string.select_siblings_bro_sis));
		}

		// Starts the refresh thread, which exits at once if no download is running when it begins.
		startProgressUpdates();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(!stackHidden){
			stackHidden = true;
		}
	}

	/**
	 * The preview screen gets the episode position under the "preview" extra.
	 */
	private void openPreview(int position) {
		Intent previewIntent = new Intent(getApplicationContext(), DialogPreview.class);
		previewIntent.putExtra("preview", position);
		startActivity(previewIntent);
	}

	/**
	 * Allows one download at a time: while one is running the request is dropped, and an existing
	 * file is never fetched again.
	 */
	private void downloadIfMissing(int position) {
		if (DownloadState.downloading == true) {
			// 다른 에피 다운로드 중
			return;
		} else {
			File file = getEpisodeFile(position);
			if(!file.exists()) {
				startDownload(position);
			}
		}
	}

	/**
	 * Wi-Fi is checked first, then mobile data; either one starts the same download and its
	 * poller, and with neither connected only a toast appears.
	 */
	private void startDownload(int position) {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Set before the network check, so after a connection error it stays set until the next
		// bind, with no download running, resets it to 999.
		DownloadState.currentPosition = position;
		if (wifi.getState() == NetworkInfo.State.CONNECTED) {

			DownloadState.getInstance(this).download(position);
			pollDownloadState();

		} else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {

			DownloadState.getInstance(this).download(position);
			pollDownloadState();

		}else {
			Toast.makeText(getApplicationContext(), "Connection Error", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True while a poller thread is running; it keeps a second poller from starting.
	 */
	boolean pollingActive = false;

	/**
	 * Polls DownloadState from a background thread about every 700 ms until the download ends,
	 * then clears the current position.
	 */
	void pollDownloadState(){

		new Thread(new Runnable() {
			public void run() {

				// A second call while a poller is already active returns here, so only one poller
				// runs at a time.
				if(!pollingActive){
					pollingActive = true;
				}else {
					return;
				}

				// The flag is cleared on the UI thread when no download is running; the loop sees
				// that on its next check, up to one 700 ms sleep later.
				while(pollingActive){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!DownloadState.downloading){
								Log.e("DialogPreview", "thread stop");
								pollingActive = false;
							} else {
								Log.e("DialogPreview", "thread run");
							}
						}
					});

					try {

						Thread.sleep(700);
					} catch (Exception e) {

					}
				}

				// After the loop ends, the 999 marker tells the adapter that no row is
				// downloading.
				if(!DownloadState.downloading){
					if(DownloadState.currentPosition != 999){
						DownloadState.currentPosition = 999;
					}
				}

			}
		}).start();
	}

	/**
	 * Runs the delayed second refresh that each pass of the progress loop schedules.
	 */
	Handler progressHandler = new Handler();
	/**
	 * While a download runs, rebinds the list once a second from the UI thread so progress bars
	 * and icons follow the shared state.
	 */
	void startProgressUpdates(){

		new Thread(new Runnable() {
			public void run() {
				// The flag is checked before each pass, so if no download is running when this
				// thread starts, it posts nothing and ends.
				while(DownloadState.downloading){

					try{

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.onDownloadProgress(DownloadState.currentPosition);
								// Each pass also schedules one more refresh a second later, so
								// after the download ends a last rebind still runs and shows the
								// final state.
								progressHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
									}
								}, 1000);

							}
						});

						Thread.sleep(1000);
					}catch(Exception e){

					}
				}
			}
		}).start();
	}


	Handler previewHandler = new Handler();






}

/*
 * Shows a searchable, sectioned list of names and records or fetches the audio for the one the
 * user picks. The sources are three resource arrays and the names already stored in the SQLite
 * "names" table. refreshList merges them into adapter rows and records letter positions in
 * indexEntries and sectionPositions. buildSideIndex and scrollToIndex read those positions for the
 * side letter index. A tap maps a row's text to an ".m4a" file under getFilesDir(): an existing
 * file stores the choice in preferences, and a missing one opens a selection screen when a network
 * is connected. The two static flags are shared state: refreshNeeded is read by onResume, and
 * searchNotFound is read by the request-name click.
 */
package com.fenvotec.videocallsanta;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.videocallsanta.Data.database.PurchaseDatabaseHelper;
import com.fenvotec.videocallsanta.Data.database.NamesDatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Popup.DialogRequestName;
import com.fenvotec.videocallsanta.Popup.SelectName;
import com.fenvotec.videocallsanta.Popup.SelectNameVip;
import com.fenvotec.videocallsanta.adapter.SectionAdapter;
import com.fenvotec.videocallsanta.log.AppLog;
import com.fenvotec.videocallsanta.util.NameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Screen state lives in instance fields that onCreate fills in order, and refreshList and the
 * search watcher rebuild the adapter rows from them.
 */
public class PersonalizeActivity extends ListActivity {

	private String logTag = "PersonalizeActivity";
	
	/**
	 * Reloaded by loadNameArrays on every refreshList, then run through NameUtils.format there, so
	 * it holds display text with ♂/♀ marks rather than raw resource text.
	 */
	private String[] 	personalizeNames;
	private String[] 	groupNames;
	/**
	 * Parallel to groupNames by index; selectName uses the matching entry as the audio file name
	 * of a group.
	 */
	private String[] 	groupFileNames;
	
	private SectionAdapter					adapter 			= new SectionAdapter();
	/**
	 * Each entry is {upper-cased first letter, list position of its section, index of the
	 * section's last row}, appended by refreshList in alphabetical order.
	 */
	private List<Object[]>					indexEntries 		= new ArrayList<Object[]>();
	/**
	 * Maps a section's first letter to the row position that scrollToIndex passes to setSelection.
	 */
	private HashMap<String, Integer> 		sectionPositions 	= new HashMap<String, Integer>();
	private GestureDetector gestureDetector;
	/**
	 * Static coordinates of the latest side-index touch; the side index's touch listener sets them
	 * and ScrollGestureListener shifts them as a scroll gesture moves.
	 */
	private static float touchX, touchY;
	private int sideIndexHeight;
	/**
	 * Snapshot of indexEntries.size() taken by buildSideIndex; scrollToIndex divides the side
	 * index height into indexCount + 2 slots using it.
	 */
	private int indexCount;
	private List<String> filteredNames = new ArrayList<String>();
	ImageButton closeButton;
	Button clearButton;
	EditText searchInput;
	Typeface typeface;
	InputMethodManager inputMethodManager;
	Cursor nameCursor;
	String selectedName;
	String[] savedNames;
	/**
	 * Static, so it can be set without a reference to this activity; onResume consumes it once and
	 * reloads the stored names.
	 */
	public static boolean refreshNeeded = false;
	/**
	 * True only while showContainer's state is in effect; the request-name click reads it to
	 * decide whether to pass the typed text along.
	 */
	public static boolean searchNotFound = false;
	ViewGroup transitionContainer;
	TextView requestNamePopup;
	boolean containerVisible = false;
	Handler showHandler = new Handler();
	Handler hideHandler = new Handler();
	Runnable showContainerRunnable;
	Runnable hideContainerRunnable;
	/**
	 * Stored names in table row order; refreshList shows them as the first rows under "Select
	 * name".
	 */
	List<String> allNames = new ArrayList<String>();
	int searchLength = 0;
	
	 /**
	  * Dispatches by view id; ids other than the three cases fall through and do nothing.
	  */
	 View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()) {
			case R.id.personalize_close_btn :
				finish();
				break;
			case R.id.personalize_clear_txt :
				
				// Hiding first cancels any pending show/hide timers; setting empty text then
				// triggers the watcher's empty branch, which restores the full list.
				hideContainer();
				searchInput.setText("");
				showKeyboard();
				break;
			case R.id.request_name_popup_txt :
				// Set only after a search matched nothing, so the unmatched query is handed to the
				// request dialog as NOT_EXISTS_NAME.
				if(searchNotFound) {
					Intent intent = new Intent(getApplicationContext(), DialogRequestName.class);
					intent.putExtra("NOT_EXISTS_NAME", searchInput.getText().toString());
					startActivity(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(), DialogRequestName.class);
					startActivity(intent);
				}
				break;
			
			}
			
		}
	};
	
	
	/**
	 * Unlike the timed show in scheduleContainerToggle, this also raises searchNotFound, so a tap
	 * on the popup carries the search text.
	 */
	private void showContainer() {
		PersonalizeActivity.searchNotFound = true;
		containerVisible = true;
		TransitionManager.beginDelayedTransition(transitionContainer);
		transitionContainer.setVisibility(containerVisible?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Removing both runnables first stops a show or hide that was scheduled by an earlier scroll
	 * from firing after this call.
	 */
	private void hideContainer() {
		
		showHandler.removeCallbacks(showContainerRunnable);
		hideHandler.removeCallbacks(hideContainerRunnable);
		
		PersonalizeActivity.searchNotFound = false;
		containerVisible = false;
		TransitionManager.beginDelayedTransition(transitionContainer);
		transitionContainer.setVisibility(containerVisible?View.VISIBLE:View.GONE);
	}
	
	private void addSearchWatcher() {
		
		// Filters by case-insensitive prefix on every edit: typing "al" keeps "Alex" and "Alba"
		// but not "Sal". Names shorter than the query are skipped so subSequence cannot run past
		// their end.
		searchInput.addTextChangedListener(new TextWatcher() {
			
			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if(s.length() > 0) {
					clearButton.setVisibility(ImageButton.VISIBLE);
					hideContainer();
					
					String[] names = new String[getAllNames().size()];
					names = getAllNames().toArray(names);
					searchLength = searchInput.getText().length();
					filteredNames.clear();
					
					for(int i = 0; i < names.length; i++) {
						if(searchLength <= names[i].length()) {
							if(searchInput.getText().toString().equalsIgnoreCase((String)names[i].subSequence(0, searchLength)))
							{
								filteredNames.add(capitalize(names[i]));
							}
						}
					}
					
					// refreshList sorts filteredNames in place, so the flat rows built below come
					// out alphabetical. The adapter then shows only those name rows, without
					// headers.
					refreshList(filteredNames);
					
					// With no match the request-name container appears so the user can ask for the
					// name.
					if(filteredNames.size() == 0) {
						showContainer();
					}
					
					List<SectionAdapter.Row> result = new ArrayList<>();
					for (String name: filteredNames) {
						result.add(new SectionAdapter.NameRow(name));
					}
					
					adapter.setRows(result);
					setListAdapter(adapter);
					
				} else {
					clearButton.setVisibility(ImageButton.INVISIBLE);
					// Null makes refreshList rebuild the complete sectioned list.
					refreshList(null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void showKeyboard() {
		inputMethodManager.showSoftInput(searchInput, 0);
	}
	
	/**
	 * Personalize names plus group names, minus stored names. List.remove drops only the first
	 * equal entry, so a name listed twice in the resources still shows once after it is saved.
	 */
	private List<String> getAllNames() {
		
		List<String> rslt = new ArrayList<String>();
		
		for(int i = 0; i < personalizeNames.length; i++) {
			
			rslt.add(capitalize(personalizeNames[i]));
		}
		
		for(int i = 0; i < groupNames.length; i++) {
			
			rslt.add(capitalize(groupNames[i]));
		}
		
		for(int i = 0; i < savedNames.length; i++) {
			rslt.remove(capitalize(savedNames[i]));
		}
		
		return rslt;
	}
	 
	/**
	 * Order matters: loadStoredNames must fill savedNames and allNames before refreshList reads
	 * them, and refreshList must fill indexEntries before buildSideIndex counts them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalize_list);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		typeface = Typeface.createFromAsset(getAssets(), "font/Muli-Regular.ttf");
		searchInput = findViewById(R.id.search_text_input);
		
		closeButton = findViewById(R.id.personalize_close_btn);
		closeButton.setOnClickListener(clickListener);
		
		clearButton = findViewById(R.id.personalize_clear_txt);
		clearButton.setVisibility(ImageButton.INVISIBLE);
		clearButton.setOnClickListener(clickListener);
		
		transitionContainer = findViewById(R.id.transition_container);
		
		requestNamePopup = findViewById(R.id.request_name_popup_txt);
		requestNamePopup.setOnClickListener(clickListener);
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		addSearchWatcher();
			
		gestureDetector = new GestureDetector(this, new ScrollGestureListener());
		loadStoredNames();
		refreshList(null);
		buildSideIndex();
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Any touch on the list hides the keyboard; returning false leaves scrolling and item
		// clicks to the list itself.
		getListView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				hideKeyboard();
				
				return false;
			}
		});
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Once scrolling stops the request container is shown after a delay; touch
				// scrolling hides it at once.
				switch(scrollState) {
				// Detects list is no longer being scrolled
				case SCROLL_STATE_IDLE :
					scheduleContainerToggle();
					break;
				
				// Detects when list is scrolled by touch
				case SCROLL_STATE_TOUCH_SCROLL :
					hideContainer();
					break;
				
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});		
		
		// 인텐트로 요청된 이름이 있으면 바로 선택
		handleFirstRequest();
		
		// Logs the "purchased" value the purchase store holds for the original episode, for
		// debugging only.
		AppLog.debug(logTag,
				"InApp Items = " +
				PurchaseDatabaseHelper.getInstance(
						PersonalizeActivity.this)
						.getValue(
								"OriginalEpisodes",
								"episode",
								"Original",
								"purchased"));

		

	}

	/**
	 * Only rows whose root view id is personalize_items act on a tap. The row text becomes the
	 * file name, e.g. "Alex (m)" gives "alex (m).m4a", which selectName then turns into
	 * "alex(m).m4a".
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		TextView templateTitle = v.findViewById(R.id.personalize_names);
		TextView templateFree = v.findViewById(R.id.personalize_buy);
		
		switch(v.getId()) {
		case R.id.personalize_items : 
			selectedName = templateTitle.getText().toString();
			
			String fileName = decapitalize((String) templateTitle.getText() + ".m4a");
			AppLog.debug("TT", "getSelectedItemId - " + getSelectedItemId());
			AppLog.debug("TT", "onListItemClick Position - " + position);
			AppLog.debug("TT", "onListItemClick Exists ID - " + id);
			AppLog.debug("TT", "onListItemClick Exists FileName - " + fileName);
			
			selectName(fileName);
			break;
		}
	}
	

	/**
	 * Lower-cases only the first character; str must be non-empty, otherwise substring throws.
	 */
	String decapitalize(String str) {
		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}

	/**
	 * Upper-cases only the first character; str must be non-empty, otherwise substring throws.
	 */
	String capitalize(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
	
	/**
	 * Returns a new list, so the sort in refreshList does not touch the name arrays.
	 */
	private List<String> getFilteredNames() {

		List<String> rslt = new ArrayList<String>();

		// 일반 리스트 기본값 채우기
		for (int i = 0; i < personalizeNames.length; i++) {
			rslt.add(capitalize(personalizeNames[i]));
		}

		// 저장된 이름은 리스트에서 제외
		for (int i = 0; i < savedNames.length; i++) {
			rslt.remove(capitalize(savedNames[i]));
		}


		return rslt;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(PersonalizeActivity.refreshNeeded) {
			PersonalizeActivity.refreshNeeded = false;
			loadStoredNames();
			refreshList(null);
		}
	}

	/**
	 * Group names with stored names removed; the list is used for the rows under the "Group"
	 * header.
	 */
	private List<String> getGroupNames() {

		List<String> rslt = new ArrayList<String>();

		// 그룹 리스트 기본값 채우기
		for (int i = 0; i < groupNames.length; i++) {
			rslt.add(capitalize(groupNames[i]));
		}

		// 저장된 이름은 리스트에서 제외
		for (int i = 0; i < savedNames.length; i++) {
			rslt.remove(capitalize(savedNames[i]));
		}

		return rslt;
	}
	
	/**
	 * Row order is: "Select name" header, the stored names, one header plus names per first
	 * letter, the "Group" header, then the group names. With two stored names and names Amy, Ann,
	 * Ben, the rows are 0 header, 1-2 stored, 3 "A", 4-5 names, 6 "B", 7 Ben. This records A→0 and
	 * B→6 and adds the entry {A, 0, 5}.
	 */
	private void refreshList(List<String> filteredNames) {

		// Reloading the arrays first means NameUtils.format below works on freshly loaded text
		// each time instead of re-formatting its own output.
		loadNameArrays();

		for (int i = 0; i < personalizeNames.length; i++) {
			personalizeNames[i] = NameUtils.format(personalizeNames[i]);
		}

		List<String> names;
		if(filteredNames == null) {
			names = getFilteredNames();
			Collections.sort(names);
		} else {
			names = filteredNames;
			Collections.sort(names);
		}

		List<SectionAdapter.Row> result = new ArrayList<>();
		String last = null;
		int pos = 0;
		Pattern numberPattern = Pattern.compile("[0-9]");

		result.add(new SectionAdapter.HeaderRow("Select name"));
		for (String name : allNames) {
			// Adds a space before "(" for display; selectName removes it again to rebuild the file
			// name.
			if(name.contains("(")) {
				name = name.replace("(", " (");
			}
			
			result.add(new SectionAdapter.GroupRow(name));
		}

		for (String name: names) {
			String letter = name.substring(0, 1);
		
			// A letter change closes the previous section: its entry stores that section's start
			// position and the index of its last row. pos then becomes the index where the next
			// header will be added.
			if (last != null && !letter.equals(last)) {
				Object[] indexItem = {last.toUpperCase(Locale.UK), pos, result.size()-1};
				indexEntries.add(indexItem);
				pos = result.size()-1+1;
			}
			
			// The first section is recorded at pos 0, the "Select name" header, while later
			// sections point at their own header row.
			if (!letter.equals(last)) {
				result.add(new SectionAdapter.HeaderRow(letter));
				sectionPositions.put(letter, pos);
			}
			
			SectionAdapter.NameRow nameRow = new SectionAdapter.NameRow(name);
			result.add(nameRow);
			
			File file = new File(getFilesDir() + "/", decapitalize(name) + ".m4a");
			
			if(file.exists()) {
				AppLog.debug(logTag, "File exists = " + file);
			}

			last = letter;
			
		}

		// 그룹 헤더 아이템 추가
		result.add(new SectionAdapter.HeaderRow("Group"));

		// 그룹 리스트 아이템 추가
		for (String groupName : getGroupNames()) {
			result.add(new SectionAdapter.NameRow(capitalize(groupName)));
		}

		// The last letter's entry is added only after the group rows, so its end index covers
		// them. With no names at all, no entry is added.
		if (last != null) {
			Object[] indexItem = { last.toUpperCase(Locale.UK), pos, result.size()-1 };
			indexEntries.add(indexItem);
		}

		adapter.setRows(result);
		setListAdapter(adapter);
	}
	
	/**
	 * Selects the name from the FIRST_REQUEST_NAME extra only when PreferenceStore holds a value
	 * under that name. The file name is built without decapitalize.
	 */
	private void handleFirstRequest() {

		if (this.getIntent().getStringExtra("FIRST_REQUEST_NAME") != null) {

			String firstRequestName = this.getIntent().getStringExtra(
					"FIRST_REQUEST_NAME");

			if (PreferenceStore.getString(
					this.getApplicationContext(), firstRequestName) != null) {

				selectedName = firstRequestName;
				selectName(firstRequestName + ".m4a");
			}
		}
	}
	
	/**
	 * Turns display marks back into file markers; only one of ♂ or ♀ is replaced. A group's audio
	 * path comes from groupFileNames at the same index, e.g. groupNames[i] "Family" matches
	 * "family.m4a". downloadName still receives the name-based fileName, not that audio path.
	 */
	private void selectName(String fileName) {
		
		if(fileName.contains("♂")) {
			fileName = fileName.replace("♂", "(m)");
		} else if(fileName.contains("♀")) {
			fileName = fileName.replace("♀", "(f)");
		}
		
		// A saved row shows "Alex (m)"; a group's audio is its group file.
		fileName = fileName.replace(" (", "(");
		String audio = fileName;
		for(int i = 0; i < groupNames.length; i++) {
			if(fileName.equals(decapitalize(groupNames[i]) + ".m4a")) audio = groupFileNames[i] + ".m4a";
		}
		File file = new File(getFilesDir() + "/", audio);
		
		if(!file.exists()) {
			
			downloadName(fileName);
			
		} else {
			AppLog.debug("PersonailzeActivity", "Current Clicked name is [" + selectedName +"]");
			
			// The file is already present, so the tapped name is stored as the chosen name without
			// opening any other screen.
			PreferenceStore.putString(getApplicationContext(), getString(R.string.choose_childs_name),selectedName);
			
		}
	}
	
	/**
	 * Wi-Fi is checked before mobile data, and either connected network leads to the same
	 * selection screen; with neither connected, only a toast is shown.
	 */
	private void downloadName(String fileName) {
		
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// 기기에 해당 네트워크가 없으면 null이 반환됨
		if(wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
		{
			openNameSelection(fileName);
		} 
		else if(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) 
		{
			openNameSelection(fileName);
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Connection Error", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each call replaces both runnable fields: the container appears 1.5 s after scrolling stops
	 * and hides at 6 s. This timed show leaves searchNotFound unchanged.
	 */
	private void scheduleContainerToggle() {
		showContainerRunnable = new Runnable() {
			public void run() {
				containerVisible = true;
				TransitionManager.beginDelayedTransition(transitionContainer);
				transitionContainer.setVisibility(containerVisible?View.VISIBLE:View.GONE);
			}
		};
		
		hideContainerRunnable = new Runnable() {
			public void run() {
				hideContainer();
			}
		};
		
		showHandler.postDelayed(showContainerRunnable, 1500);
		hideHandler.postDelayed(hideContainerRunnable, 6000);
	}
	
	/**
	 * A non-zero restore count goes straight to the VIP screen with the restore flag. Otherwise
	 * the "after_names" value of the VIP package chooses the screen: negative gives SelectName,
	 * and zero or more gives SelectNameVip. Integer.parseInt throws if that value is null or not a
	 * number.
	 */
	private void openNameSelection(String fileName) {
		
		int afterNames = PreferenceStore.getInt(this, getString(R.string.number_of_names_after_restore));
		
		if(afterNames != 0) {
			Intent intent = new Intent(this, SelectNameVip.class);
			intent.putExtra("SELECT_NAME", fileName);
			intent.putExtra(getString(R.string.restore_name_list_exists), true);
			startActivity(intent);
			
		} 
		else {
			
			 int v = Integer.parseInt(PurchaseDatabaseHelper.getInstance(PersonalizeActivity.this).getValue("PurchaseData", "inapp_items", "Vip Package", "after_names"));
			 
			 if(v < 0) {
					Intent intent = new Intent(this, SelectName.class);
					intent.putExtra("SELECT_NAME", fileName);
					startActivity(intent);
			 } else {
				 Intent intent = new Intent(this, SelectNameVip.class);
					intent.putExtra("SELECT_NAME", fileName);
					startActivity(intent);
			 }
			
		}
		
	}

	/**
	 * Swaps the "(m)"/"(f)" markers in personalize names for ♂/♀ for display; selectName reverses
	 * the swap.
	 */
	private void loadNameArrays() {

		personalizeNames = getResources().getStringArray(R.array.personalize_list);
		groupNames = getResources().getStringArray(R.array.group_name_list);
		groupFileNames = getResources().getStringArray(R.array.group_file_name_list);
		
		
		for(int i = 0; i < personalizeNames.length; i++) {
			personalizeNames[i] = personalizeNames[i].replace("(m)", "♂");
			personalizeNames[i] = personalizeNames[i].replace("(f)", "♀");
		}
	}

	/**
	 * Reads the names table ordered by ROWID and capitalizes each name; savedNames is sized from
	 * the cursor count, so its slots match the rows read.
	 */
	private void loadStoredNames() {
		NamesDatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		String QUERY_TABLE = "SELECT * FROM names ORDER BY ROWID ASC";

		dbHelper = new NamesDatabaseHelper(PersonalizeActivity.this);
		db = dbHelper.getReadableDatabase();

		nameCursor = db.rawQuery(QUERY_TABLE, null);

		savedNames = new String[nameCursor.getCount()];

		int index = 0;
		while (nameCursor.moveToNext()) {

			// get the name column
			int indexName = nameCursor.getColumnIndex("name");
			String fName = nameCursor.getString(indexName);
			// capitalize first letter
			fName = capitalize(fName);
			savedNames[index] = fName;
			index++;
			
		}
		nameCursor.close();
		dbHelper.close();
		
		allNames.clear();
		
		for(int i = 0; i < savedNames.length; i++) {
			allNames.add(savedNames[i]);
		}
		
		for(int i = 0; i < allNames.size(); i++) {
			AppLog.debug(logTag, "list Names - " + allNames.get(i));
		}
		
		AppLog.debug("TT", "name count = " + savedNames.length);
	}
	
	
	/**
	 * Child views are the star image, one letter per shown entry, then the group image, and
	 * scrollToIndex assumes that slot layout.
	 */
	public void buildSideIndex() {
		LinearLayout sideIndex = findViewById(R.id.sideIndex);
		sideIndex.removeAllViews();

		this.indexCount = indexEntries.size();

		if (this.indexCount < 1) {
			return;
		}

		// create a textview for each letter in the alphabet use and index the
		// appropriate section
		final int MAX_INDEX_ENTRIES = (int) Math.floor(sideIndex.getHeight() / 20);
		// If the index has not been laid out yet its height is 0, so MAX_INDEX_ENTRIES is 0, the
		// halving runs down to 0 and delta stays 1, giving every entry a letter.
		int indexEntriesPerEntry = indexCount;
		while (indexEntriesPerEntry > MAX_INDEX_ENTRIES) {

			indexEntriesPerEntry /= 2;
		}

		// Integer division before widening: with 20 entries and room for 8, the count halves
		// 20→10→5, delta becomes 4, and letters are drawn for entries 1, 5, 9, 13 and 17.
		double delta = 1;
		if (indexEntriesPerEntry > 0)
			delta = this.indexCount / indexEntriesPerEntry;

		ImageView imgTopView = new ImageView(this);
		imgTopView.setImageResource(R.drawable.img_personalize_name_scoll_star_small);
		LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
				(int)getResources().getDimension(R.dimen.group_img_small_height),
				(int)getResources().getDimension(R.dimen.group_img_small_height), 1.0f);
		imgTopView.setLayoutParams(topParams);
		sideIndex.addView(imgTopView);

		for (double i = 1; i <= this.indexCount; i += delta) {
			Object[] data = indexEntries.get((int) i - 1);
			String tag = data[0].toString();

			TextView letterView = new TextView(this);
			letterView.setText(tag);
			letterView.setTypeface(typeface);
			letterView.setGravity(Gravity.CENTER);
			letterView.setTextColor(Color.WHITE);
			letterView.setTextSize(15);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			letterView.setLayoutParams(params);
			sideIndex.addView(letterView);

		}

		ImageView imgBottomView = new ImageView(this);
		imgBottomView.setImageResource(R.drawable.img_personalize_name_scoll_group_small);
		LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
				(int)getResources().getDimension(R.dimen.group_img_small_width),
				(int)getResources().getDimension(R.dimen.group_img_small_height), 1.0f);
		imgBottomView.setLayoutParams(bottomParams);
		sideIndex.addView(imgBottomView);
		
		sideIndexHeight = sideIndex.getHeight();
		
		sideIndex.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                scrollToIndex();
                return false;
            }
        });
	}
	
	/**
	 * The side index is split into indexCount + 2 equal slots, counting the two images. With a
	 * height of 440 and 20 entries each slot is 20 px, so touchY 65 falls in slot 3, whose letter
	 * is looked up in sectionPositions.
	 */
	public void scrollToIndex() {
		
		LinearLayout sideIndex = findViewById(R.id.sideIndex);
		
		sideIndexHeight = sideIndex.getHeight();

        // compute number of pixels for every side index item
        double pixelPerIndexItem = (double) sideIndexHeight / ((double)(indexCount+2));

        AppLog.debug(logTag, "sideIndexHeight - " + sideIndexHeight + ", indexListSize - " + indexCount);
        
        // compute the item index for given event position belongs to
        int itemPosition = (int) (touchY / pixelPerIndexItem);
        
        int subItemPosition = 0;
        
        // Slot 0, the star, jumps to the top row; slot 1 skips past "Select name" and the stored
        // names to the first letter header.
        if(itemPosition == 0) {
        	subItemPosition = 0;
        } else if(itemPosition == 1) {
        	subItemPosition = savedNames.length+1;
        } else if(itemPosition == indexCount) {
        	Object[] data = indexEntries.get(indexCount-1);
			String key = data[0].toString();
            subItemPosition = sectionPositions.get(key);
        } else if(itemPosition > indexCount) {
        	// The bottom image: the offset counts the "Select name" header plus one header per
        	// letter, so this lands on the "Group" header.
        	subItemPosition = savedNames.length+getFilteredNames().size()+indexCount+1;
        } else {
        	// Slot k between them maps to indexEntries entry k-1, and then to the list position stored
        	// for that letter in sectionPositions.
        	Object[] data = indexEntries.get(itemPosition-1);
			String key = data[0].toString();
            subItemPosition = sectionPositions.get(key);
        }
        
        getListView().setSelection(subItemPosition);

        AppLog.debug(logTag, "itemPosition - " + itemPosition + ", alphabet size - "
        		+ indexEntries.size() + ", subItemPosition - " + subItemPosition + ", section.size - "
        		+ sectionPositions.size() + ", sideIndexY - " + touchY + ", pixelPerIndexItem - " + pixelPerIndexItem);

		AppLog.debug(logTag, "SideIndex - " + sideIndex.getChildCount());
	}
	
	/**
	 * Touches that no view consumed go to the gesture detector, which moves the side-index touch
	 * point during a scroll gesture.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return false;
    }
	
	/**
	 * distanceX and distanceY are the previous position minus the current one, so subtracting them
	 * moves the stored point with the finger. Jumps happen only while both coordinates stay
	 * non-negative.
	 */
	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            touchX -= distanceX;
            touchY -= distanceY;
            if (touchX >= 0 && touchY >= 0) {
                scrollToIndex();
                hideContainer();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
	}
	
	/**
	 * Uses the search field's window token, so it works whichever view currently has focus in that
	 * window.
	 */
	private void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken() ,0);
	}
}

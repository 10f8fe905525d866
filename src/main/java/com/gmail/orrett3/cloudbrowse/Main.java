package com.gmail.orrett3.cloudbrowse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.gmail.orrett3.cloudbrowse.Bitcasa.BitcasaMainFragment;
import com.gmail.orrett3.cloudbrowse.Box.BoxMainFragment;
import com.gmail.orrett3.cloudbrowse.Drive.DriveMainFragment;
import com.gmail.orrett3.cloudbrowse.Dropbox.DropboxMainFragment;
import com.gmail.orrett3.cloudbrowse.OneDrive.OneDriveMainFragment;
import com.gmail.orrett3.cloudbrowse.Utility.CastSender;
import com.gmail.orrett3.cloudbrowse.Utility.NetworkAlertDialog;
import com.google.sample.castcompanionlibrary.cast.BaseCastManager;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.koushikdutta.async.AsyncServer;

import calsavo.FileExplorerTabActivity;
import calsavo.FileViewInteractionHub;

import org.codechimp.apprater.AppRater;
import org.codechimp.apprater.GoogleMarket;

/**
 * Root activity. It hosts the navigation drawer and swaps content_frame between the file browser
 * and the cloud provider fragments.
 */
public class Main extends ActionBarActivity {

	// Main root activity
	public static Main main;
	public static Activity mainActivity;

	// Shared Preferences for saving data to the device
	// SharedPreferences is for reading 
	// Editor is for writing
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	// Name of the preference saved which stores if first run or not
	private final String FIRST_RUN = "first_run"; 

	// Toggle for opening/closing the drawer
	private ActionBarDrawerToggle mDrawerToggle;

	// Root drawer layout of the activity
	private DrawerLayout mDrawerLayout;
	
	// ListView for displaying the nav items in drawer
	private ListView navDrawerListView;
	
	// Arrays of the nav item words and images
	private String[] navDrawerWords;
	private int[] navDrawerImages;
	
	// Custom array adapter for the listview items of the drawer
	DrawerArrayAdapter drawerArrayAdapter;
	
	// Connectivity manager
	// To ensure network is available when trying to
	// connect to a cloud storage provider
	private ConnectivityManager connectivityManager;

	// Used for activity logic to determine whether to open remote fragment or
	// file browser hub
	private FileViewInteractionHub hub;

	// Titles shown in the action bar
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;

	// Fragment for file browser to allow for animations
	Fragment fileBrowserFrag = null;

	// MANAGES WHETHER ACTIVITY SHOULD BE FOR REMOTE STORAGE SERVICE OR FILE
	// BROWSING
	Fragment fragment = null;
	
	// ONLY NEEDED FOR ACTIVITY_SEND, TO CHECK CONDITION FOR selectItem()
	boolean upload;
	
	private static VideoCastManager mCastMngr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Static handle to the running instance, replaced on every onCreate.
		main = this;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		
		super.onCreate(savedInstanceState);
		
		BaseCastManager.checkGooglePlayServices(this);

		CastSender.initialize(this);
		mCastMngr = CastSender.getVideoCastManager(this);
		// Resumes an earlier cast session if one can be reconnected.
		mCastMngr.reconnectSessionIfPossible(this, true);
		mCastMngr.setStopOnDisconnect(true);
		
		setContentView(R.layout.drawer_layout);
		
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				

		mainActivity = this;

		// Title of the selected item.
		// List view item clicked later.
		navDrawerWords = getResources().getStringArray(R.array.nav_array);
		// mDrawerTitle keeps the activity title while the drawer is open. mTitle follows the
		// selected item through setTitle.
		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};

		navDrawerListView = (ListView) findViewById(R.id.left_drawer);

		// Contains the logos of each item
		navDrawerImages = new int[] { 0, R.drawable.drawer_dropbox_logo_blue, R.drawable.drawer_box_logo_cyan,
				R.drawable.drawer_google_drive_logo_lockup, R.drawable.drawer_onedrive_blue,
				R.drawable.drawer_bitcasa_logo_green, 0};
		
		// The logo array has seven entries, matching drawer positions 0 to 6. Entries 0 and 6 are
		// placeholders for the text rows and are never loaded. Its length and order must stay in
		// step with nav_array and the switch in selectItem.
		drawerArrayAdapter = new DrawerArrayAdapter(this, navDrawerImages);
		
		navDrawerListView.setAdapter(drawerArrayAdapter);

		navDrawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In send mode the file browser row is refused, so the user has to choose a
				// provider as the upload target.
				if (upload && position == 0) {
					Toast.makeText(Main.this, "Select a cloud storage provider to upload the selected file(s)", Toast.LENGTH_SHORT).show();
				} else {
					selectItem(position);
				}
			}

		});
		
		// Run whenever app is run for first time
		// Initiates tutorial
		if (preferences.getBoolean(FIRST_RUN, true)) {
			// First-run tutorial. FIRST_RUN is cleared only when its second showcase hides.
			instructionalShowcase();
		}
		
		// Determine if activity was started from picking or sending
		Intent intent = getIntent();
		String action = intent.getAction();
		// Pick and get-content requests get a locked drawer and the file browser only. Send
		// requests open the drawer so a provider can be chosen.
		if (!TextUtils.isEmpty(action)
				&& (action.equals(Intent.ACTION_PICK)
						|| action.equals(Intent.ACTION_GET_CONTENT))) {
			startPick();
		} else if (!TextUtils.isEmpty(action)
				&& (action.equals(Intent.ACTION_SEND)
						|| action.equals(Intent.ACTION_SEND_MULTIPLE))) {
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			ImageView logo = (ImageView) findViewById(R.id.main_layout_logo);
			logo.setVisibility(View.VISIBLE);
			
			startSend();
		} else {
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// While FIRST_RUN is still true, selectItem does nothing, so the file browser is added
			// here directly.
			if (preferences.getBoolean(FIRST_RUN, true)) {
				fileBrowserFrag = new FileExplorerTabActivity();
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.content_frame, fileBrowserFrag)
						.addToBackStack("explorer").commit();
			}

			// This runs only on a fresh start. After a restore the fragment manager already holds
			// the content.
			if (savedInstanceState == null) {
				navDrawerListView.performItemClick(navDrawerListView, 0,
						navDrawerListView.getItemIdAtPosition(0));
			}

		}
		
		// Configure the app rating prompt
		AppRater.setMarket(new GoogleMarket());
		AppRater.setVersionCodeCheckEnabled(true);
		AppRater.setDontRemindButtonVisible(true);
		AppRater.app_launched(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mCastMngr = CastSender.getVideoCastManager(this);
		// Paired with decrementUiCounter in onPause, so the cast manager counts only visible
		// screens.
		mCastMngr.incrementUiCounter();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Syncs the drawer indicator with the drawer state after any restore.
		mDrawerToggle.syncState();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mCastMngr.decrementUiCounter();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	private void selectItem(int position) {
		// If user is not selecting the file browser, stop casting
		if (position != 0 && AsyncServer.getDefault().isRunning()) {
			
			// Selecting any provider while the local server runs stops casting. The file browser
			// row keeps it going.
			CastSender.removeCastConsumer();
			
		}

		// Navigation is ignored until the tutorial has cleared FIRST_RUN.
		if (!preferences.getBoolean(FIRST_RUN, true)) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragTrans = fragmentManager

					.beginTransaction();
			fragTrans.setCustomAnimations(R.anim.slide_in_left,
					R.anim.slide_out_right, R.anim.slide_in_left,
					R.anim.slide_out_right);
			ImageView logo = (ImageView) findViewById(R.id.main_layout_logo);
			logo.setVisibility(View.GONE);
			
			// The back stack keeps "explorer" at the bottom with at most one provider entry above
			// it. A count of 2 means a provider is on top, so it is popped before the next one
			// replaces it.
			switch (position) {
			// File browser
			case 0:
				// The file browser is created only once. Later selections pop the provider to
				// uncover it.
				if (fileBrowserFrag == null) {
					fileBrowserFrag = new FileExplorerTabActivity();
					fragTrans.replace(R.id.content_frame, fileBrowserFrag)
							.addToBackStack("explorer");

					NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();

					// A null active network means no connection at all.
					if (activeNet == null || !activeNet.isConnectedOrConnecting()) {
						NetworkAlertDialog networkDialog = new NetworkAlertDialog(
								this);
						networkDialog.show();
					}
				} else if (fragmentManager.getBackStackEntryCount() == 2) {
					getSupportActionBar().removeAllTabs();
					// Pop back to the file browser
					
					fragmentManager.popBackStack();
				
				}

				break;
			// Dropbox
			case 1:
				fragment = new DropboxMainFragment();
				fragTrans.replace(R.id.content_frame, fragment);

				if (fragmentManager.getBackStackEntryCount() == 2) {
					fragmentManager.popBackStack();
				}

				// A provider goes on the back stack only when the file browser exists, so back
				// returns to it.
				if (fileBrowserFrag != null) {
					fragTrans.addToBackStack("Dropbox");
				}
				break;
			// Box
			case 2:
				fragment = new BoxMainFragment();
				fragTrans.replace(R.id.content_frame, fragment);

				if (fragmentManager.getBackStackEntryCount() == 2) {
					fragmentManager.popBackStack();
				}

				if (fileBrowserFrag != null) {
					fragTrans.addToBackStack("Box");
				}
				break;

			// Google Drive
			case 3:
				fragment = new DriveMainFragment();
				fragTrans.replace(R.id.content_frame, fragment);

				if (fragmentManager.getBackStackEntryCount() == 2) {
					fragmentManager.popBackStack();
				}

				if (fileBrowserFrag != null) {
					fragTrans.addToBackStack("Drive");
				}
				break;
			// OneDrive
			case 4:
				fragment = new OneDriveMainFragment();
				fragTrans.replace(R.id.content_frame, fragment);

				if (fragmentManager.getBackStackEntryCount() == 2) {
					fragmentManager.popBackStack();
				}

				if (fileBrowserFrag != null) {
					fragTrans.addToBackStack("One");
				}
				break;
			// Bitcasa
			case 5:
				fragment = new BitcasaMainFragment();
				fragTrans.replace(R.id.content_frame, fragment);

				if (fragmentManager.getBackStackEntryCount() == 2) {
					fragmentManager.popBackStack();
				}

				if (fileBrowserFrag != null) {
					fragTrans.addToBackStack("Bitcasa");
				}
				break;
			// Exit finishes the activity. The transaction below still commits, but it is empty.
			case 6:
				finish();
				break;
			}

			fragTrans.commit();

			// navDrawerWords is indexed by drawer position, so it needs at least seven entries.
			navDrawerListView.setItemChecked(position, true);
			setTitle(navDrawerWords[position]);
			mDrawerLayout.closeDrawer(navDrawerListView);
		}
	}

	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.operation_menu, menu);
		// The menu is cleared right after inflation, so this activity adds no items of its own.
		menu.clear();
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer by hand, opening it when closed and closing it when
		// open.
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.isDrawerOpen(navDrawerListView)) {
				mDrawerLayout.closeDrawer(navDrawerListView);
			} else {
				mDrawerLayout.openDrawer(navDrawerListView);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Clicking back button sequentially takes user back
		// Find the back stack to determine where we currently are

		FragmentManager.BackStackEntry backStackEntry = null;

		// Only the top back stack entry is used to decide which screen handles back.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			backStackEntry = getSupportFragmentManager().getBackStackEntryAt(
					getSupportFragmentManager().getBackStackEntryCount() - 1);
		}

		// With an empty back stack the hub gets the first chance to handle back. If it does not
		// consume it, the activity handles it.
		if (backStackEntry == null) {
			if (hub == null) {
				super.onBackPressed();
			} else {
				if (!hub.onBackPressed()) {
					super.onBackPressed();
				}
			}
		} else if (backStackEntry.getName().equals("explorer")) {
			// With the file browser on top, it handles back first. Otherwise one entry is popped,
			// and the activity finishes once the stack is empty.
			// Looked up, as the field is null once the activity is recreated from saved state.
			if (!((FileExplorerTabActivity) getSupportFragmentManager().findFragmentById(R.id.content_frame)).onBackPressed()) {
				super.onBackPressed();

				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					finish();
				}
			}
		} else if (fragment != null) {
			// With a provider on top, the hub gets the first chance. A count of 2 reselects the
			// file browser instead of a plain back.
			if (hub.onBackPressed()) {
				return;
			}

			if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
				navDrawerListView.performItemClick(navDrawerListView, 0,
						navDrawerListView.getItemIdAtPosition(0));
			} else {
				super.onBackPressed();
			}
		}

	}

	/**
	 * The file browser registers its hub here, and back handling depends on it.
	 */
	public void setFileInteractionHub(FileViewInteractionHub hub) {
		this.hub = hub;
	}

	private void instructionalShowcase() {
		// The action bar is a Toolbar, which ActionViewTarget cannot read: the theme gives its home
		// button the id android.R.id.home, looked up once the bar is laid out.
		Target t = new Target() {
			@Override
			public Point getPoint() {
				View home = findViewById(android.R.id.home);
				return home == null ? new Point() : new ViewTarget(home).getPoint();
			}
		};

		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);
		// The second showcase points at the left edge halfway down. For a 1080x1920 display that
		// is (0, 960).
		p.set(0, p.y / 2);
		ShowcaseView v = new ShowcaseView.Builder(this, false).setTarget(t)
				.setContentTitle("Navigate the cloud!")
				.setContentText("Click here to access the navigation bar. Put the cloud in the palm of your hands!")
				// In the decor view, as the content view lies below the bar that holds the home button
				.useDecorViewAsParent()

				.build();
		v.setBlocksTouches(true);
		v.setOnShowcaseEventListener(new OnShowcaseEventListener() {

			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
			}

			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				mDrawerLayout.closeDrawers();

				PointTarget t = new PointTarget(p);

				new ShowcaseView.Builder(mainActivity, false).setTarget(t)
						.setContentTitle("Navigate the cloud!")
						.setContentText("You can also drag from the left edge to open the navigation drawer.")

						.hideOnTouchOutside()
						.setShowcaseEventListener(
								new OnShowcaseEventListener() {

									@Override
									public void onShowcaseViewDidHide(
											ShowcaseView showcaseView) {
									}

									@Override
									public void onShowcaseViewHide(
											ShowcaseView showcaseView) {
										// FIRST_RUN is cleared only here, so leaving before this
										// hides makes the tutorial run again on the next start.
										editor.putBoolean(FIRST_RUN, false).commit();
									}

									@Override
									public void onShowcaseViewShow(
											ShowcaseView showcaseView) {
									}

								}).build();
			}

			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
			}
		});

	}

	private void startPick() {
		// The drawer is locked closed so a pick request cannot leave the file browser.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		fileBrowserFrag = new FileExplorerTabActivity();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction trans = fragmentManager.beginTransaction();

		trans.replace(R.id.content_frame, fileBrowserFrag)
				.setCustomAnimations(R.anim.slide_in_left,
						R.anim.slide_out_right, R.anim.slide_in_left,
						R.anim.slide_out_right).addToBackStack("explorer")
				.commit();
	}
	
	private void startSend() {
		// Setting upload makes the drawer reject the file browser row.
		upload = true;
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}
	
}

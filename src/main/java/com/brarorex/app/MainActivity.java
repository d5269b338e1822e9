/*
 * Hosts the main screen: a tabbed pager, a navigation drawer, a search action and a bottom panel
 * that reports the state of receipt recognition. Images come from the camera screen or the gallery
 * picker and gather in selectedImageUris, which also survives recreation through the
 * saved-instance bundle. On confirmation the images are written to the database and handed to
 * ReceiptRecognitionService. The service reports back through the shared application result
 * receiver, which this activity joins in onStart and leaves in onStop, and each report reruns
 * updateActionUi to redraw the button, the progress bar and the panel. A content observer on the
 * receipt table rebuilds the pager when its welcome state no longer matches the data, and a picked
 * spreadsheet is imported through XlsxSync with a summary toast.
 */
package com.brarorex.app;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.android.common.view.SlidingTabLayout;
import com.brarorex.app.analysis.ExpendituresListActivity;
import com.brarorex.app.camera.CameraActivity;
import com.brarorex.app.db.DBUtil;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receipt.ReceiptCursor;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.app.widget.BottomPanelAnimation;
import com.brarorex.math.Commodity;
import com.brarorex.math.ExchangeRateDownloadManager;
import com.brarorex.math.ReceiptRecognitionService;
import com.brarorex.sync.XlsxSync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import unnamed.MainPagerAdapter;

public class MainActivity extends ActionBarActivity
                          implements FPResultReceiver.FPReceiver,
									 SelectImagesDialogFragment.SelectImagesListener
{

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the camera
	 * code is shared by both camera entry points.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_GET_IMAGE = 2;
	private static final int REQUEST_CONFIRMATION_LIST = 4;
	private static final int REQUEST_CODE_GET_DB_FILE = 6;

	/**
	 * Bundle key under which picked but unsent image URIs survive activity recreation.
	 */
	private static final String SAVEDINSTNCSTATE_SELECTEDIMAGE_URIS_KEY = "file_uris";

	private ActionBarDrawerToggle drawerToggle;
	
	ViewPager viewPager;
	MainPagerAdapter pagerAdapter;
	SlidingTabLayout tabLayout;
	private ContentObserver contentObserver;

	/**
	 * Gallery image URIs picked but not yet sent to recognition, kept as strings so the list can
	 * be stored with putStringArrayList. Repeats are skipped on add. The list is cleared once
	 * recognition starts, after a gallery return without a pick, and when the selection dialog is
	 * cancelled.
	 */
	private ArrayList selectedImageUris = new ArrayList();

    /**
     * Target file for the system camera intent. It is static, so it outlives the activity instance
     * that launched the camera, and it is deleted when the camera or gallery returns without a
     * result to use.
     */
    private static File cameraImageFile = null;

	/**
	 * Queries the receipt provider with a single COUNT(*) projection and reads the one row, so the
	 * result is true as soon as one receipt exists. It uses the application context, so the
	 * observer can call it without an activity.
	 */
	public static boolean areAnyExpenditures() {
		ReceiptCursor receiptCursor = new ReceiptSelection().query(BraroRexApp.mContext.getContentResolver(), new
			String[] { "COUNT(*)" });
		receiptCursor.moveToFirst();
		boolean result = receiptCursor.getInt(0) > 0;
		receiptCursor.close();
		return result;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

	    // восстанавливаем список выбранных файлов
	    if (savedInstanceState != null) {
		    ArrayList<String> restoredUris = savedInstanceState.getStringArrayList(SAVEDINSTNCSTATE_SELECTEDIMAGE_URIS_KEY);
		    if (restoredUris != null) {
				selectedImageUris.addAll(restoredUris);
		    }
	    }

	    ImageButton ibBtnTakePhotoView = (ImageButton) findViewById(R.id.ibCameraAction);
	    Drawable cameraPhotoIcon = ibBtnTakePhotoView.getDrawable();
	    // mutate() gives this button its own drawable state, so tinting it does not tint other
	    // views that share the same drawable resource.
	    cameraPhotoIcon.mutate().setColorFilter(getResources().getColor(R.color.btn_main_action_photo_color), PorterDuff.Mode
			    .SRC_IN);
	    ibBtnTakePhotoView.setImageDrawable(cameraPhotoIcon);

	    ImageButton ibBtnSelectImagesView = (ImageButton) findViewById(R.id.ibGalleryAction);
	    Drawable galleryPhotoIcon = ibBtnSelectImagesView.getDrawable();
	    galleryPhotoIcon.mutate().setColorFilter(getResources().getColor(R.color.btn_main_action_photo_color), PorterDuff.Mode
			    .SRC_IN);
	    ibBtnSelectImagesView.setImageDrawable(galleryPhotoIcon);

	    Button startRecognitionButton = (Button) findViewById(R.id.btnRecognize);
	    // Index 0 of the compound drawables is the left one, and it is put back in the same slot
	    // after tinting.
	    Drawable confirmCheckIcon = startRecognitionButton.getCompoundDrawables()[0];
	    confirmCheckIcon.mutate().setColorFilter(getResources().getColor(R.color
					    .btn_main_action_photo_color),
			    PorterDuff.Mode.SRC_IN);
	    startRecognitionButton.setCompoundDrawables(confirmCheckIcon, null, null, null);

	    // Passing true sets the panel visibility directly instead of animating it, because the
	    // screen is not shown yet.
	    updateActionUi(true);

	    Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
	    setSupportActionBar(toolbar);
	    getSupportActionBar();

	    pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
	    viewPager = (ViewPager) findViewById(R.id.viewpager_main);
	    viewPager.setAdapter(pagerAdapter);
	    // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
	    // it's PagerAdapter set.
	    tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
	    tabLayout.setViewPager(viewPager);
	    // Customize tab indicator colors
	    tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.theme_little_accent));

	    // The Handler is created on the main thread here, so onChange and the adapter swap below
	    // run on the UI thread.
	    contentObserver = new ContentObserver(new Handler()) {
		    @Override
		    public final void onChange(boolean selfChange, Uri uri) {
			    // обновим интерфейс
			    boolean areAnyExpenditures = areAnyExpenditures();
			    // Rebuilds only on a mismatch: the welcome page is shown while receipts exist, or
			    // hidden while none exist. A new adapter is made and the tabs are rebound in the
			    // same order as in onCreate.
			    if (MainPagerAdapter.getShowWelcome(pagerAdapter) == areAnyExpenditures) {
				    pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
				    viewPager.setAdapter(pagerAdapter);
				    pagerAdapter.notifyDataSetChanged();
				    // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
				    // it's PagerAdapter set.
				    tabLayout.setViewPager(viewPager);
			    }
		    }
	    };

	    // notifyForDescendants is true, so a change to any URI under the receipt content URI
	    // reaches the observer; it is unregistered in onDestroy.
	    BraroRexApp.mContext.getContentResolver().registerContentObserver(
	    		ReceiptColumns.CONTENT_URI,
			    true,
			    contentObserver);

	    DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    ListView drawerList = (ListView) findViewById(R.id.left_drawer);
	    drawerList.setAdapter(BraroRexDrawer.getAdapter(this));
	    drawerList.setOnItemClickListener(new BraroRexDrawer(MainActivity.this, drawerList, drawerLayout));

	    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
			    R.string.drawer_open, R.string.drawer_close) {
		    @Override
		    public void onDrawerOpened(View drawerView) {
			    super.onDrawerOpened(drawerView);
			    getSupportActionBar().setTitle("BraroRex");
		    }
	    };
	    drawerLayout.setDrawerListener(drawerToggle);

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);

	    // инициализация менеджера курсов валют
	    ExchangeRateDownloadManager.getInstance();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager =
				(SearchManager) this.getSystemService(Context.SEARCH_SERVICE);

		MenuItem searchItem = menu.findItem(R.id.menu_main_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Points the search widget at the searchable configuration of ExpendituresListActivity, so
		// a submitted query goes to that activity and not to this one.
		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(
						new ComponentName(getApplicationContext(), ExpendituresListActivity.class)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle consumes the home button; no other item ids are matched, so everything
		// else falls through to the default handling.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch(item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_CAMERA:
				// The camera screen signals a usable photo with RESULT_FIRST_USER, which starts
				// recognition at once. Any other result except a cancel deletes the pending camera
				// file, while a cancel leaves it in place.
				if (resultCode == RESULT_FIRST_USER) {
					onStartRecognition();
				} else if (resultCode != RESULT_CANCELED){
					if (cameraImageFile != null) {
						cameraImageFile.delete();
						cameraImageFile = null;
					}
				}
				break;

			case REQUEST_GET_IMAGE:
				if (resultCode == RESULT_OK) {
					// Each gallery pick adds one URI, ignoring repeats, and then shows the
					// selection dialog, whose callbacks ask for another image, start recognition
					// or cancel. commitAllowingStateLoss is needed because this runs from
					// onActivityResult, where the state may already have been saved.
					String uri = data.getData().toString();
					if (!selectedImageUris.contains(uri)) {
						selectedImageUris.add(uri);
					}

					SelectImagesDialogFragment d = new SelectImagesDialogFragment();
					FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
					trans.add(d, null);
					trans.commitAllowingStateLoss();
				} else {
					// не забудем очистить, если ничего не выбрано из галереи
					selectedImageUris.clear();
					if (cameraImageFile != null) {
						cameraImageFile.delete();
						cameraImageFile = null;
					}
				}

				// The panel is refreshed after every gallery return, whether or not an image was
				// picked.
				updateActionUi(false);
				break;

			case REQUEST_CONFIRMATION_LIST:
				updateActionUi(false);
				break;

			case REQUEST_CODE_GET_DB_FILE:
				if (resultCode == RESULT_OK) {
					//Get the Uri of the selected file
					Uri uri = data.getData();
					try {
						// readFromFile fills XlsxSync.currentImportInfo; a reported error is
						// rethrown so it reaches the same dialog as any other failure.
						XlsxSync.readFromFile(uri);
						if (XlsxSync.currentImportInfo.error != null) {
							throw new Exception(XlsxSync.currentImportInfo.error);
						}
						// An empty record list only shows a toast and writes nothing to the
						// database.
						if (XlsxSync.currentImportInfo.expenditureRecords.isEmpty()) {
							Toast.makeText(this, "Даные для загрузки отсутствуют", Toast.LENGTH_LONG).show();
						} else {
							XlsxSync.importToDB();
							// Commodity data is reloaded only when the import carried commodities.
							if (XlsxSync.currentImportInfo.hasCommoditiesToImport()) {
								Commodity.reload();
							}

							// Each record is counted once: new comes before changed, and a record
							// that is neither new nor changed in its receipt or item counts as
							// unchanged. For example, records flagged new, receipt changed and
							// nothing give counts of 1, 1 and 1.
							int newCnt = 0;
							int updatedCnt = 0;
							int unchangedCnt = 0;
							for (XlsxSync.ExpenditureImportRecord r : XlsxSync.currentImportInfo.expenditureRecords) {
								if (r.isNew) {
									newCnt++;
								} else if (r.isReceiptChanged || r.isItemChanged) {
									updatedCnt++;
								} else {
									unchangedCnt++;
								}
							}
							Toast.makeText(this, String.format("Загружено новых записей: %d\n" +
									"Обновлено записей: %d\n" +
									"Не обновлено совпавших записей: %d", newCnt, updatedCnt, unchangedCnt), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();

						// The dialog shows the exception message, or the exception class name when
						// the message is null.
						new MaterialDialog.Builder(this)
								.title("Ошибка при загрузке данных из файла")
								.content(e.getMessage() != null ? e.getMessage() : e.getClass().getName())
								.positiveText("OK")
								.positiveColorRes(2131230807)
								.build()
								.show();
					}
				}
				break;

		}
	}

	/**
	 * Redraws the bottom action area from BraroRexApp.mRecognitionProgress and the ReceiptInfo
	 * queues. A non-negative progress means recognition is running, so the bar shows it and the
	 * button shows the queue. Otherwise the button text follows a priority: receipts awaiting
	 * confirmation, then queued pictures, then receipts with errors, and no text when all are
	 * empty. beforeCreate picks a direct visibility change over the slide animation.
	 */
	private void updateActionUi(boolean beforeCreate) {
		// progress bar
	  ProgressBar progressBar = (ProgressBar) findViewById(R.id.actionProgressBar);
	  Button button = (Button) findViewById(R.id.btnRecognize);
	  if (BraroRexApp.mRecognitionProgress >= 0) {
		progressBar.setProgress(BraroRexApp.mRecognitionProgress);
		progressBar.setVisibility(View.VISIBLE);

		// button - отобразим количество чеков в очереди на распознавание
		int recognizeCount = ReceiptInfo.getPicsToProcess(null, false).size();
		String buttonText = "Чек распознается";
		// The suffix appears only when more than one picture is queued, and its first number is
		// always 1; with 3 queued, the text ends in 1/3.
		if (recognizeCount > 1) {
			buttonText += "   1/" + recognizeCount;
		}
		button.setText(buttonText);

	  } else {
		progressBar.setVisibility(View.INVISIBLE);

		// button
		if (!ReceiptInfo.getReceiptsForConfirmation().isEmpty()) {
			button.setText("Подтвердить распознавание");
		} else if (!ReceiptInfo.getPicsToProcess(null, false).isEmpty()) {
			int recognizeCount = ReceiptInfo.getPicsToProcess(null, false).size();
			String buttonText = "Чек распознается";
			if (recognizeCount > 1) {
				buttonText += "   1/" + recognizeCount;
			}
			button.setText(buttonText);
		} else if (!ReceiptInfo.getReceiptsRecognizedWithErrors().isEmpty()) {
			button.setText("Результаты распознавания");
		} else {
			button.setText(null);
		}
	  }

	  View bottomSlidingPanel = findViewById(R.id.bottomSlidingPanel);

	    // The panel is shown when any queue is non-empty and hidden otherwise.
	    if (!ReceiptInfo.getReceiptsForConfirmation().isEmpty()
		    || !ReceiptInfo.getPicsToProcess(null, false).isEmpty()
		    || !ReceiptInfo.getReceiptsRecognizedWithErrors().isEmpty()
		    || !ReceiptInfo.getReceiptsForConfirmation().isEmpty()) {
		    if (beforeCreate) {
				// сразу установим, что панель остается отображена, чтобы потом меньше лишних анимаций происходило
			    bottomSlidingPanel.setVisibility(View.VISIBLE);
		    } else {
			    BottomPanelAnimation.showPanel(bottomSlidingPanel);
		    }
	    } else {
			if (beforeCreate) {
				// сразу установим, что панель остается скрыта, чтобы потом меньше лишних анимаций происходило
				bottomSlidingPanel.setVisibility(View.GONE);
			} else {
				BottomPanelAnimation.hidePanel(bottomSlidingPanel);
			}
	    }
    }

    /**
     * Does nothing when no activity handles the capture intent. cameraImageFile is reset first, so
     * a failed creation leaves it null; that failure shows an alert and launches nothing.
     */
    @Deprecated
    public void onTakeCameraPhotoClick(View v) {
	    Intent cameraPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    if (cameraPhotoIntent.resolveActivity(getPackageManager()) != null) {
		    cameraImageFile = null;
		    try {
			    cameraImageFile = Util.createImageFile(null, null);
			    if (cameraImageFile == null) {
				    throw new IOException("Не удалось создать файл для сохранения изображения");
			    }
		    } catch (IOException e) {
			    String msg = String.format("Ошибка:\n%s", e.getMessage());
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage(msg)
					    .setCancelable(false)
					    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int id) {
						    }

					    });
			    AlertDialog alert = builder.create();
			    alert.show();
			    return;
		    }
		    // The photo is written to cameraImageFile through EXTRA_OUTPUT, which is why
		    // onActivityResult deletes that file when the result is not used.
		    cameraPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
		    // taking vertical photo however
		    cameraPhotoIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    startActivityForResult(cameraPhotoIntent, REQUEST_CODE_CAMERA);
	    }
    }

	public void onTakeCameraPhoto2Click(View v) {
		// Opens the in-app camera screen under the same request code as the system camera, so one
		// onActivityResult case handles both.
		startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CODE_CAMERA);
	}

    public void onGetImageFromGalleryClick(View v) {
        // ACTION_GET_CONTENT with an image MIME type returns the URI of one picked image in the
        // result data.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
	    startActivityForResult(intent, REQUEST_GET_IMAGE);
    }

	/**
	 * With a null UUID no extra is added, so ConfirmReceiptActivity opens without a receipt;
	 * onAddExpByHandClick uses this for manual entry.
	 */
	public void viewRecognitionResult(UUID receiptUUID) {
		Intent intent = new Intent(this, ConfirmReceiptActivity.class);
		if (receiptUUID != null) {
			intent.putExtra("com.brarorex.app.RECEIPT_UUID", receiptUUID);
		}
		startActivity(intent);
	}

	public void onAddExpByHandClick(View v) {
		viewRecognitionResult(null);
	}

    public void onGoConfirmationClick(View v) {
	    Intent intent = new Intent(this, ReceiptsConfirmationListActivity.class);
	    // When the confirmation list returns, onActivityResult only refreshes the panel.
	    startActivityForResult(intent, REQUEST_CONFIRMATION_LIST);
    }

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	  switch (resultCode) {
		  // Recognized and progress refresh the panel; other codes are ignored.
		  case ComConst.RESULT_RECOGNIZED:
			  updateActionUi(false);
			  break;
		  case ComConst.RESULT_RECOGNIZE_PROGRESS:
			  updateActionUi(false);
			  break;
		  default:
			  break;
	  }
	}

	@Override
	protected void onStop() {
		// The receiver is removed before super.onStop, so no recognition reports reach the
		// activity while it is stopped; onStart adds it back.
		BraroRexApp.mResultReceiver.removeReceiver(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The receiver is joined before the refresh and the service start, so reports sent after
		// this point update the screen.
		BraroRexApp.mResultReceiver.addReceiver(this);

		updateActionUi(false);

		// The service is started on every start, with the shared receiver passed as an extra for
		// its reports.
		final Intent recognitionServiceIntent = new Intent(this, ReceiptRecognitionService.class);
		// add additional info as result receiver
		recognitionServiceIntent.putExtra("com.brarorex.app.RECEIVER", BraroRexApp.mResultReceiver);
		startService(recognitionServiceIntent);

		FlurryUtil.logEvent("Main screen");

	}

	@Override
	public void onStartRecognition() {
		// выбрали указанные для распознавания картинки - запускаем
		DBUtil.savePicUrisToDB(this, selectedImageUris);
		selectedImageUris.clear();

		final Intent recognitionServiceIntent = new Intent(this, ReceiptRecognitionService.class);
		recognitionServiceIntent.putExtra("com.brarorex.app.RECEIVER", BraroRexApp.mResultReceiver);
		startService(recognitionServiceIntent);

		// The static ReceiptInfo lists are reset after the new pictures are queued and before the
		// panel is redrawn.
		ReceiptInfo.sReceiptsForConfirmation = null;
		ReceiptInfo.sReceiptsWithRecognitionErrors = null;
		ReceiptInfo.sPicsInQueueForRecognition = null;

		updateActionUi(false);
	}

	@Override
	public void onAddNextImage() {
		onGetImageFromGalleryClick(null);
	}

	@Override
	public void onCancelImageSelection() {
		selectedImageUris.clear();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a non-empty list is saved; onCreate treats a missing key as no selection.
		if (!selectedImageUris.isEmpty()) {
			outState.putStringArrayList(SAVEDINSTNCSTATE_SELECTEDIMAGE_URIS_KEY, selectedImageUris);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public int getSelectedCount() {
		return selectedImageUris.size();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		// Back first closes an open drawer and leaves the activity only when the drawer is already
		// closed.
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registration in onCreate. The anonymous observer holds a reference
		// to this activity, so it must be unregistered here.
		BraroRexApp.mContext.getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}
}

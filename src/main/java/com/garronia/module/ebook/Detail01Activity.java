/*
 * Shows one e-book's cover, name and HTML detail, taking the book either as a parcelable extra
 * from a list screen or, when only a ref_id is passed, fetching it from the server first. Both
 * paths build a share tag on the web view and end in updateData, which fills the views; on the
 * ref_id path the scroll view stays hidden until then. When the shop allows saving images, a long
 * press on the cover starts SaveImageLauncher on a background thread, which writes the bitmap to
 * external storage and reports the result on the UI thread. closeAction decides whether leaving
 * finishes this screen or restarts at the splash screen.
 */
package com.garronia.module.ebook;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.EBook;
import com.garronia.model.RadioOnline;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Detail01Activity extends AbstractActivity {
	private NetworkImageView mImageView;
	private TextView mLabelName;
	private ContentWebView mWebView;
	private View mViewNotification;
	private TextView mLabelNotiMessage;
	private ScrollView mScrollView;
    
    /**
     * The book being shown; it is null until an extra or the server supplies it, and refresh uses
     * that null to decide whether to fetch again.
     */
    private EBook mEBook;
    /**
     * Set only when the screen was opened with a ref_id instead of a parcelable book; closeAction
     * uses a non-empty value to check whether this is the only screen in its task.
     */
    private String mEBookUUID;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook_detail);
		
        // forceStartSplashscreen is inherited; when it is set, none of the view setup or loading
        // below runs.
        if (!forceStartSplashscreen) {
        	setTitleApplication(getString(R.string.ebook_detail));
        	_outletObject();
            
            Bundle data = getIntent().getExtras();
            // With no extras at all nothing is loaded, and the views keep their layout defaults.
            if (data != null) {
            	if (data.containsKey("ebook")) {
            		mEBook = data.getParcelable("ebook");
            		
            		if (mEBook != null) {
	            		// Setup share object
	                    RadioOnline object = new RadioOnline();
	                    object.image = mEBook.image;
	                    object.name = mEBook.name;
	            		
	                    // Only the cover and name are copied into the tag object; getEBookInfo
	                    // builds the same object again after a server fetch.
	                    mWebView.setTag(object);
            		}
                    
                    // Called even when the parcelable was null, in which case updateData leaves
                    // every view unchanged.
                    updateData();
            	}
            	else {	// Parcelable is not found. Must getting data from server with refId
            		mEBookUUID = data.getString("ref_id");
            		// Hidden until a successful fetch reaches updateData, so an empty layout is
            		// not shown while loading.
            		mScrollView.setVisibility(View.GONE);
            		// Fetch the information
            		getEBookInfo();
            	}
            }
		}
    }
	
	@Override
    public void onResume() {
        super.onResume();
        
        if (forceStartSplashscreen) {
        	
        }
    }
	
	/**
	 * Binds the views and sizes the cover from the screen width; onCreate calls it before reading
	 * the extras, so sizes and listeners are in place before any data arrives.
	 */
	@Override
	protected void _outletObject() {
		super._outletObject();
		
		mViewNotification = findViewById(R.id.viewNotification);
		mLabelNotiMessage = (TextView) findViewById(R.id.lblNotiMessage);

		mWebView = (ContentWebView) this.findViewById(R.id.webViewDetail);
		mWebView.setBackgroundColor(Color.TRANSPARENT);

		mImageView = (NetworkImageView) this.findViewById(R.id.imgView);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();

		int width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth(); // deprecated
		}

		ViewGroup.LayoutParams imageLayoutParam = mImageView.getLayoutParams();
		// The cover is 40% of the screen width, and its height is that width divided by 0.71: a
		// 1080 px wide screen gives 432 x 608 px (432 / 0.71 = 608.45, truncated).
		imageLayoutParam.width = (int) (width / 2.5f);
		imageLayoutParam.height = (int) (imageLayoutParam.width / 0.71f);
		mImageView.setLayoutParams(imageLayoutParam);
		
		// The save-on-long-press option exists only when the shop's can_save_image flag is exactly
		// 1.
		if (myApplication.shop.can_save_image == 1) {
			mImageView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(Detail01Activity.this).setTitle(R.string.save_photo)
	                .setMessage(R.string.save_photo_ask)
	                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Until the cover has loaded there is nothing to save.
	                    	if (!(mImageView.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) mImageView.getDrawable()).getBitmap() == null) {
	                    		return;
	                    	}
	                    	Bitmap bitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
							
							// The thread shows its own progress dialog and result alert, so this
							// click handler returns at once.
							SaveImageLauncher launcher = new SaveImageLauncher(bitmap);
							launcher.start();
	                    }
	                })
	                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	
	                    }
	                })
	                .show();
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mWebView.setLayerType(View.LAYER_TYPE_NONE, null);

		mLabelName = (TextView) findViewById(R.id.lblName);
		
		mScrollView = (ScrollView) this.findViewById(R.id.scrollView);

		// change available states
		mLabelName.setTextColor(myApplication.contentTopicColor);
		
		// If shop or theme data is missing (updateData reads themeManager.spec for the text
		// colour), the whole task is cleared and replaced by the splash screen.
		if (myApplication.shop == null || myApplication.themeManager == null
				|| myApplication.themeManager.spec == null) {
			Intent i = new Intent(this, SplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			this.startActivity(i);
		}
	}
	
	/**
	 * A screen opened from a list always just finishes. One opened by ref_id reads the activity
	 * count of the first task returned by getRunningTasks; if this is the only activity, it starts
	 * the splash screen in a cleared task so leaving lands on the app's start screen, otherwise it
	 * finishes.
	 */
	public void closeAction(View v) {
		if (mEBookUUID != null && !mEBookUUID.isEmpty()) {
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(10);
            ActivityManager.RunningTaskInfo targetInfo = taskInfo.get(0);
            int stacks = targetInfo.numActivities;
			if (stacks == 1) {
				Intent mainIntent = new Intent(this, SplashActivity.class);
				// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions get
				// CLEAR_TOP with NEW_TASK alone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} else {
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				startActivity(mainIntent);
			}
			else {
				finish();
			}
		}
		else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through the same decision as the close button instead of always finishing.
		closeAction(null);
	}
	
	/**
	 * Fills the scroll view, name, HTML body and cover from mEBook; with mEBook null it does
	 * nothing, so the hidden view on the ref_id path stays hidden.
	 */
	private void updateData() {
		if (mEBook != null) {
			mScrollView.setVisibility(View.VISIBLE);
			
			mLabelName.setText(mEBook.name);
			
			WebSettings settings = mWebView.getSettings();

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();

			int width;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			} else {
				width = display.getWidth(); // deprecated
			}
			
			// Font size scales with screen width in dp, 14 at 320 dp, times the user's font scale,
			// rounded up: 1080 px at density 3 is 360 dp, 360 / 320 * 14 = 15.75, giving 16; with
			// a font scale of 1.15 it is 18.11, giving 19.
			settings.setDefaultFontSize((int) Math.ceil(((width / metrics.density) / 320.0f * 14.0f) * (metrics.scaledDensity / metrics.density)));
	
			// Wraps the book's HTML detail in font-face rules for the bundled ttf files and a body
			// colour taken from the theme spec's content_detail_color, which the string prefixes
			// with '#'.
			String detail = "<html>" + " <head> <style ='text/css'>"
			    + " @font-face { font-family: 'ThaiSansNeue'; font-weight: normal;"
			    + " font-style: normal; src: url('ThaiSansNeue-Bold.ttf' ); }"
			
			    + " @font-face { font-family: 'ThaiSansNeue'; font-weight: bold;"
			    + " font-style: normal; src: url('ThaiSansNeue-Black.ttf' ); }"
			
			    + " @font-face { font-family: 'ThaiSansNeue'; font-weight: bold;"
			    + " font-style: italic; src: url('ThaiSansNeue-BlackItalic.ttf' ); }"
			
			    + " @font-face { font-family: 'ThaiSansNeue'; font-weight: normal;"
			    + " font-style: italic; src: url('ThaiSansNeue-BoldItalic.ttf' ); }"
			
			    + " body {background: white; margin: 0px; font-family: 'ThaiSansNeue'; color: #"+ myApplication.themeManager.spec.content_detail_color+ ";}"
			    + " a, a:hover, a:active { color: #1E90FF; text-decoration: underline;}"
			    + " </style>" + "</head>" + "<body>" + mEBook.detail + "</body></html>";
			
			// fonts are resolved relative to the assets folder
			mWebView.loadDataWithBaseURL("file:///android_asset/", detail,"text/html", "utf-8", null);
			
			// fit_image 1 shows the whole cover letterboxed; any other value fills the frame and
			// crops.
			if (mEBook.fit_image == 1) {
				mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			else {
				mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// set image
			if (mEBook.image != null)
		    	mImageView.setImageUrl(mEBook.image.hdURL, MyApplication.getInstance().getImageLoader());
		    else
		    	mImageView.setImageResource(R.drawable.noimage_3column);
		}
	}

	// for failed loadings only
	public void refresh(View v) {
		// While a book is already loaded, this does nothing.
		if (mEBook == null) {
			getEBookInfo();
		}
	}
	
	/**
	 * Asks EBook.getByID for the book with mEBookUUID. On success it stores the result, rebuilds
	 * the share tag and calls updateData; on error a shop-closed code goes to errorShopClose and
	 * any other code to serverFailedState.
	 */
	private void getEBookInfo() {
		EBook.getByID(this, mEBookUUID,
                          new EBook.OnResponseGetInfoListener() {
                              
                              @Override
                              public void onGetListener(EBook ebook,
                                                        ServerResponse error) {
                                  if (error == null) {
                                      mEBook = ebook;
                                      
                                      // A null book with no error leaves the view hidden, and
                                      // refresh can try again.
                                      if (mEBook != null) {
	                                      // Setup share object
	                                      RadioOnline object = new RadioOnline();
	                                      object.image = mEBook.image;
	                                      object.name = mEBook.name;
	                                      
	                                      mWebView.setTag(object);
                                      }
                                      
                                      updateData();
                                  } else {
                                      if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                                          errorShopClose(error.detail);
                                      } else {
                                          serverFailedState(error.detail);
                                      } // end if
                                  } // end if
                              }

                          });
	}
	
	/**
	 * Opens the book's link with whichever app handles ACTION_VIEW for that URI; it reads mEBook
	 * directly, so the book must already be loaded.
	 */
	public void downloadAction(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEBook.link));
		startActivity(intent);
	}
	
	/**
	 * Background thread that writes the bitmap as a PNG. The constructor builds the dialog on the
	 * UI thread; run shows and dismisses it through runOnUiThread because run itself executes off
	 * that thread.
	 */
	private class SaveImageLauncher extends Thread {
		private Bitmap mImageBitmap;
		private ProgressDialog mProgressDialog;
		
		public SaveImageLauncher(Bitmap imageBitmap) {
			mImageBitmap = imageBitmap;
			
			mProgressDialog = new ProgressDialog(Detail01Activity.this);
			mProgressDialog.setTitle(R.string.saving);
			mProgressDialog.setMessage(getString(R.string.wait_a_sec));
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Cancelling with back only closes the dialog; the thread keeps writing and still
			// shows its result alert afterwards.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog.dismiss();
					mProgressDialog.cancel();
				}
			});
		}
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog.show();
				}
			});
			
			MyApplication myApplication = (MyApplication) getApplication();
			
			// If the folder cannot be created, the stream below throws FileNotFoundException, and
			// success stays false.
			File rootsd = Environment.getExternalStorageDirectory();
			File dcim = new File(rootsd.getAbsolutePath()
					+ File.separator + myApplication.EXTERNAL_STORAGE_FOLDER);
			dcim.mkdirs();
			// The file name is a random ten-character string from StringHelper with a .png suffix.
			File fileToSaveImage = new File(dcim, StringHelper.randomString(10) + ".png" /* file name */);
			
			boolean success = false;
			
			try {
				FileOutputStream outStream = new FileOutputStream(fileToSaveImage);
				// PNG is lossless, so Android ignores the quality value 70 here.
				mImageBitmap.compress(Bitmap.CompressFormat.PNG, 70, outStream);
				outStream.flush();
				outStream.close();
				
				// Set once the file is written and closed; the scanner broadcasts after it do not
				// change the outcome.
				success = true;
				
				// API 19 and later use the scan-file broadcast with the saved file; older versions
				// use the MEDIA_MOUNTED broadcast with the folder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		        	Uri contentUri = Uri.parse("file://" + fileToSaveImage);
		        	mediaScanIntent.setData(contentUri);
		        	sendBroadcast(mediaScanIntent);
		        } else {
		        	sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						  Uri.parse("file://" + dcim)));
		        }
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			// Both branches dismiss the progress dialog before showing a one-button alert with the
			// outcome.
			if (success) {
				Detail01Activity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mProgressDialog.dismiss();
						new AlertDialog.Builder(Detail01Activity.this)
					    .setTitle(R.string.photo_was_saved)
					    .setPositiveButton(R.string.ok, null)
					    .show();
					}
				});
			}
			else {
				Detail01Activity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mProgressDialog.dismiss();
						new AlertDialog.Builder(Detail01Activity.this)
					    .setTitle(R.string.photo_cannot_saved)
					    .setPositiveButton(R.string.ok, null)
					    .show();
					}
				});
			}
		}
	}
}

/*
 * Shows a splash logo over the loader activity's content and removes it when a marker file appears
 * in a folder on external storage, or when a time limit passes. A fresh onCreate resolves the
 * folder, builds the logo on the UI thread, deletes any stale marker and starts two timers. One
 * timer polls for the marker; the other shows a rotating series of progress toasts. The folder
 * path, debug flag, current toast and both timers are instance fields shared between the UI thread
 * and the timer threads. File logging stays off until Settings.ini enables it.
 */
package source.android.s3eSplashScreenFix;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelritia.accesstogobyericomforsector.SEC_APP.R;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.syravex.SmaliTemplateHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class s3eSplashScreenFix extends LoaderActivity{

	/**
	 * The logo view that the start runnable builds, that ScaleImage resizes and that the stop
	 * paths detach.
	 */
	private ImageView m_ImgView;
	private static s3eSplashScreenFix m_Activity;
	
	/**
	 * Runs CustomTimerTask, which reschedules itself on this same timer until the logo is removed
	 * or the timer is cancelled.
	 */
	private Timer timer		     = null;
    TimerTask markerTask         = null;
    
    /**
     * True until the first log write, which truncates the log file; every later write appends.
     */
    private boolean isFirst      = true;   
    
    /**
     * The toast most recently shown by ToastTimerTask, cancelled when the logo goes away.
     */
    private Toast m_Toast = null;
    /**
     * Runs ToastTimerTask, which keeps rescheduling itself here until this timer is cancelled.
     */
    private Timer toastTimer = null;
    TimerTask toastTask      = null;
    
    /**
     * Set only by a DebugLogging=1 line in Settings.ini; until then writeLog writes nothing.
     */
    private boolean m_Debug = false;
    private boolean m_isBranded = false;
    
    /**
     * Starts as the base folder under external storage, ending in a separator; getFolderPath
     * appends the folder name to it.
     */
    private String m_FolderPath;
    /**
     * Construction time in milliseconds; both timer tasks measure elapsed time from here.
     */
    private long startTime = 0;
    
	public s3eSplashScreenFix() {
		super();
		
		m_FolderPath =  Environment.getExternalStorageDirectory() + File.separator + "eRemoteAccess" + File.separator;
		
		startTime = System.currentTimeMillis();
	}

	/**
	 * The app_name string is used only when the app is branded and the string is non-empty;
	 * otherwise the fallback name is used. Each call appends to m_FolderPath again, and onCreate
	 * calls this once, and only when there is no saved state.
	 */
	public void getFolderPath(){
		getIsBranded();
		
		// Resources are looked up under the package name returned by ensurePackageName; an id of 0
		// means the string was not found.
		int appNameID = getResources().getIdentifier("app_name", "string",SmaliTemplateHelper.ensurePackageName(this.getPackageName()));
		
		String folderName;
		if(appNameID == 0)
		{
			folderName = "Pelritia";
		}
		else
		{
			folderName = getResources().getString(appNameID);
		}
		
		if(folderName.length() == 0 || !m_isBranded)
		{
			folderName = "Pelritia";
		}
		
		m_FolderPath += folderName;
		copyPelritiaFolder();
	}
	
    /**
     * Acts only when storage is mounted writable and the destination folder does not exist yet.
     * For an unbranded app whose fallback folder exists at the storage root, that folder is copied
     * recursively into the destination. Otherwise an empty destination is created. A failed copy
     * is ignored and may leave a partial folder behind.
     */
    public void copyPelritiaFolder()
    {
    	String state = Environment.getExternalStorageState();   	 
    	boolean mExternalStorageAvailable = false;
    	boolean mExternalStorageWriteable = false;
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    	    // We can read and write the media
    	    mExternalStorageAvailable = mExternalStorageWriteable = true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    // We can only read the media
    	    mExternalStorageAvailable = true;
    	    mExternalStorageWriteable = false;
    	} else {
    	    // Something else is wrong. It may be one of many other states, but all we need
    	    //  to know is we can neither read nor write
    	    mExternalStorageAvailable = mExternalStorageWriteable = false;
    	}
    	
		if (mExternalStorageAvailable && mExternalStorageWriteable) {

			File destFolder = new File(m_FolderPath);		
			if (!destFolder.exists()) {
				
				String pelritiaPath = Environment.getExternalStorageDirectory() + File.separator + "Pelritia";
				File sourceFolder = new File(pelritiaPath);				
				if (!m_isBranded && sourceFolder.exists()) {
					
					try {
						copyDirectory(sourceFolder, destFolder);						
					} catch (IOException e) {
						// copy failures are ignored
					}
				} else {
				
					destFolder.mkdirs();
				}
			}
				
		}
    	
    		
    }
    
    /**
     * Throws IOException when a directory cannot be created, which stops the copy partway. Both
     * streams are closed in finally even when a read or write fails.
     */
    public void copyDirectory(File src, File target) throws IOException {
        // a directory is only recursed into when the target does not exist yet;
        // otherwise the source is copied as a single file
        if (src.isDirectory() && !target.exists()) {
            if (!target.mkdirs()) {
                throw new IOException("Cannot create dir " + target.getAbsolutePath());
            }

            String[] sourceFiles = src.list();
            for (int i=0; i < sourceFiles.length; i++) {
                copyDirectory(new File(src, sourceFiles[i]), new File(target, sourceFiles[i]));
            }
        }
        else {
            File parentFile = target.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                if(!parentFile.mkdirs()) {
                    throw new IOException("Cannot create dir " + parentFile.getAbsolutePath());
                }
            }                   
            InputStream in = new FileInputStream(src);
            OutputStream out = null;
            try {
                out = new FileOutputStream(target);

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        }
    }
    
    /**
     * Opening the asset is only a presence test: the stream is closed at once, and any
     * IOException, including a missing file, means unbranded.
     */
    public void getIsBranded(){
    	AssetManager assetManager = getResources().getAssets();
    	try
    	{
    		assetManager.open("definitions" + File.separator + "Define_Branded.txt").close();
    		m_isBranded = true;
    	}
    	catch(IOException e)
    	{
    		m_isBranded = false;
    	}
    	
    }
    
    
    /**
     * Runs before the polling task is scheduled, so that task reacts only to a marker created
     * after this point.
     */
    public void deleteSplashScreenFile(){
        String state = Environment.getExternalStorageState();   	 
    	boolean mExternalStorageAvailable = false;
    	boolean mExternalStorageWriteable = false;
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    	    // We can read and write the media
    	    mExternalStorageAvailable = mExternalStorageWriteable = true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    // We can only read the media
    	    mExternalStorageAvailable = true;
    	    mExternalStorageWriteable = false;
    	} else {
    	    // Something else is wrong. It may be one of many other states, but all we need
    	    //  to know is we can neither read nor write
    	    mExternalStorageAvailable = mExternalStorageWriteable = false;
    	}
    	
		if (mExternalStorageAvailable && mExternalStorageWriteable) {

			File destFolder = new File(m_FolderPath);		
			if (destFolder.exists()) {
				// java.io.File collapses the doubled separator, so this names the file directly
				// inside the folder.
				File destFile = new File(m_FolderPath + "//SplashScreenFix.txt");
				
				if(destFile.exists())
    			{    				
    				destFile.delete();
    			}				
			}
				
		}
    }
      
	/**
	 * The target width is the longer screen side multiplied by dpi/640. The target height follows
	 * from the image's aspect ratio, and the smaller of the two scale ratios is applied. Example:
	 * a 480x240 image on a 1920-pixel long side at 320 dpi gives factor 2, target 960x480, scale 2
	 * and a 960x480 result.
	 */
	public void ScaleImage() {
		BitmapDrawable dr = (BitmapDrawable)m_ImgView.getDrawable();
		
		Bitmap originalImage =  dr.getBitmap();
		int originalWidth = originalImage.getWidth();
		int originalHeight = originalImage.getHeight();
		float originalAspectRatio = originalWidth/originalHeight;
		
		
		
		writeLog(String.format("Original size: %d,%d", originalWidth, originalHeight));

		
		DisplayMetrics metrics = new DisplayMetrics();
		// The window must already exist, which holds because this runs from the start runnable
		// during onCreate.
		LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 
		
		// Using the larger dimension gives the same result in portrait and landscape.
		float displayWidth = metrics.widthPixels >= metrics.heightPixels?metrics.widthPixels:metrics.heightPixels;
		 
		int dpi = metrics.densityDpi;
		
		
		writeLog(String.format("DPI: %d", dpi));
		
		float factor = 640f/dpi;
		
		writeLog(String.format("Factor: %f", factor));

		
		displayWidth = displayWidth/factor;

		
		float displayHeight = (displayWidth/originalAspectRatio);
		writeLog(String.format("Use size: %f,%f", displayWidth, displayHeight));

		
		float scalewidth = displayWidth/originalWidth;
		float scaleheight = displayHeight/originalHeight;

		
		// The smaller ratio keeps the whole image inside the computed box.
		float scale = scalewidth <= scaleheight?scalewidth:scaleheight;
		
		writeLog(String.format("Use scale: %f", scale));

						
		Matrix matrix = new Matrix();
		// resize the bitmap
		matrix.postScale(scale, scale);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(originalImage, 0, 0, originalWidth, originalHeight, matrix, true);

		// make a Drawable from Bitmap to allow to set the BitMap
		// to the ImageView, ImageButton or what ever
		BitmapDrawable newdr = new BitmapDrawable(resizedBitmap);

		writeLog(String.format("Calculated size: %d,%d", resizedBitmap.getWidth(), resizedBitmap.getHeight()));

		m_ImgView.setImageDrawable(newdr);
		
		
    }
	
	/**
	 * Reads Settings.ini line by line. An exact ShowNotificationBar=0 line makes the window full
	 * screen and stops reading, so a DebugLogging=1 line after it is never reached; one before it
	 * turns on file logging. A missing or unreadable file changes nothing.
	 */
	public void CheckNotificationBarSetting(){
		String state = Environment.getExternalStorageState();   	 
    	boolean mExternalStorageAvailable = false;
    	boolean mExternalStorageWriteable = false;
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    	    // We can read and write the media
    	    mExternalStorageAvailable = mExternalStorageWriteable = true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    // We can only read the media
    	    mExternalStorageAvailable = true;
    	    mExternalStorageWriteable = false;
    	} else {
    	    // Something else is wrong. It may be one of many other states, but all we need
    	    //  to know is we can neither read nor write
    	    mExternalStorageAvailable = mExternalStorageWriteable = false;
    	}
    	
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			
			File destFolder = new File(m_FolderPath);
			if (destFolder.exists()) {
				File srcFile = new File(m_FolderPath + "//Settings.ini");
				writeLog("Check file");
				
				if (!(srcFile.exists()) || !(srcFile.canRead())) {
					return;
				}
				
				writeLog("Settings file exists");
				
				try {
					BufferedReader bufferedReader = new BufferedReader(
							new FileReader(srcFile));
					try {

						String strLine = null;
						while ((strLine = bufferedReader.readLine()) != null) {
							if (strLine.equals("ShowNotificationBar=0")) {
								writeLog("Make FullScreen");
								LoaderActivity.m_Activity.getWindow().addFlags(
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
								break;
							}							
							
							if (strLine.equals("DebugLogging=1")) {
								m_Debug = true;								
							}
						}
					}
					finally {
						bufferedReader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
			
	}
	
	/**
	 * Writes one line to IME2.log in the folder when debug is on and storage is writable. Returns
	 * false only when opening or writing fails; with debug off or storage unavailable it returns
	 * true without writing.
	 */
	private boolean writeLog( String str ) {
		if (m_Debug) {
			String state = Environment.getExternalStorageState();
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			} else {
				// Something else is wrong. It may be one of many other
				// states, but all we need
				// to know is we can neither read nor write
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}

			if (mExternalStorageAvailable && mExternalStorageWriteable) {				

				OutputStream out = null;

				try {

					File logDir = new File(m_FolderPath);
					String filename = m_FolderPath + "//IME2.log";

					// mkdir creates only the last path level, so the file is created ahead of time
					// only when the parent already exists. Otherwise FileOutputStream below fails
					// and the method returns false.
					if (!logDir.exists()) {
						if (logDir.mkdir()) {
							File logFile = new File(filename);
							if (!logFile.exists()) {
								logFile.createNewFile();
							}
						}
					}

					FileOutputStream logStream;
					if (isFirst) {
						logStream = new FileOutputStream(filename);
						isFirst = false;
					} else {
						logStream = new FileOutputStream(filename, true);

					}
					

					out = new BufferedOutputStream(logStream);
					out.write( (str+"\n").getBytes());

				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
		return true;
	}
	
	
	/**
	 * Builds the splash view: a white-backed ImageView with the splash drawable, resized by
	 * ScaleImage, centred in a full-size RelativeLayout added over the existing content. Settings
	 * are read last, so the writeLog calls in ScaleImage run while debug logging is still off.
	 */
	private final Runnable m_UiThreadStartLogo = new Runnable() {
		public void run() {			

			m_ImgView = new ImageView(LoaderActivity.m_Activity);
			m_ImgView.setImageResource(R.drawable.splashscreenlogo);

			ScaleImage();
			m_ImgView.setBackgroundColor(0xFFFFFFFF);
			m_ImgView.setVisibility(View.VISIBLE);
			m_ImgView.setScaleType(ImageView.ScaleType.CENTER);

			RelativeLayout layout = new RelativeLayout(LoaderActivity.m_Activity);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.setGravity(Gravity.CENTER);
			layout.addView(m_ImgView, params);
			LoaderActivity.m_Activity.addContentView(layout, params);
			
			CheckNotificationBarSetting();
		}
	};
	
	/**
	 * Detaches the logo and cancels both timers and the toast. Each task reschedules only on its
	 * own timer, so cancelling the timers here ends both the polling and the toasts.
	 */
	private final Runnable m_UiThreadStopLogo = new Runnable() {
		public void run() {
			if (m_ImgView != null) {
				ViewGroup parentView = (ViewGroup) m_ImgView.getParent();
				parentView.removeView(m_ImgView);
				
				Time now = new Time();
			    now.setToNow();
				
	        	writeLog(now.toString());
				
				if (timer != null)
				{
					timer.cancel();
				}
				if (toastTimer != null)
				{
					toastTimer.cancel();
				}

				if (m_Toast != null)
				{
					m_Toast.cancel();
				}
			}
			
			
		}
	};
	
    

	/**
	 * Shows the app icon capped at 234 by 70 pixels, without ScaleImage or reading settings.
	 */
	public void StartLogo() {
		m_ImgView = new ImageView(LoaderActivity.m_Activity);
		m_ImgView.setImageResource(R.drawable.icon);
		m_ImgView.setAdjustViewBounds(true);
		m_ImgView.setMaxWidth(234);
		m_ImgView.setMaxHeight(70);
		m_ImgView.setBackgroundColor(0xFFFFFFFF);
		m_ImgView.setVisibility(View.VISIBLE);
		m_ImgView.setScaleType(ImageView.ScaleType.CENTER);

		RelativeLayout layout = new RelativeLayout(LoaderActivity.m_Activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setGravity(Gravity.CENTER);
		layout.addView(m_ImgView, params);
		LoaderActivity.m_Activity.addContentView(layout, params);
	}
	
	/**
	 * Detaches the logo and cancels the toast but leaves both timers running; StopTimer cancels
	 * the timers as well.
	 */
	public void StopLogo() {
		if (m_ImgView != null) {
			ViewGroup parentView = (ViewGroup) m_ImgView.getParent();
			parentView.removeView(m_ImgView);

			if (m_Toast != null)
			{
				m_Toast.cancel();
			}
		}		
	}

	/**
	 * A fresh start sets up the folder, shows the logo, clears a stale marker, schedules the first
	 * marker check at 5 s and shows the first toast at 3 s. When there is saved state, only a
	 * toast is shown: the folder path keeps its base value and no logo or timers are created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Activity = this;
		
		m_Activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if(savedInstanceState != null)
		{
			writeLog("OnCreate savedInstance not NULL");
			Toast.makeText(LoaderActivity.m_Activity, "Reinitializing...", Toast.LENGTH_LONG ).show();
		}
		else {
			
			getFolderPath();
			
			writeLog(String.format("File path: %s", Environment.getExternalStorageDirectory().getAbsolutePath() ));
			
			// runOnUiThread runs the runnable immediately when called on that activity's UI
			// thread, so the logo and the settings exist before the timers start.
			LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStartLogo);
			
			deleteSplashScreenFile();
			
			timer = new Timer();		
			markerTask = new CustomTimerTask();
			timer.schedule(markerTask, 5000);
			
			toastTimer = new Timer();
			toastTask  = new ToastTimerTask();
			toastTimer.schedule(toastTask, 3000);
		}

	}

	/**
	 * Elapsed time since construction picks the text and delay: under 8 s shows the initializing
	 * text and repeats in 5 s. From 8 s to 13 s it shows the resources text and repeats in 5 s.
	 * Over 13 s it shows the connections text and repeats every 3.2 s. Started at 3 s, it runs at
	 * about 3 s, then about 8 s, then about 13 s, and timer delays decide which side of each
	 * boundary a run lands on.
	 */
	public class ToastTimerTask extends TimerTask {
		public void run() {			
			if((System.currentTimeMillis() - startTime) > 13000)
			{
				LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
					public void run() {
						
						m_Toast = Toast.makeText(LoaderActivity.m_Activity, "Loading connections...", Toast.LENGTH_LONG);
						m_Toast.show();
					}
				});
		    	
				toastTask  = new ToastTimerTask();
		    	toastTimer.schedule(toastTask, 3200);
			}
			else if((System.currentTimeMillis() - startTime) >= 8000)
			{
				LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
					public void run() {
						
						m_Toast = Toast.makeText(LoaderActivity.m_Activity, "Loading resources...", Toast.LENGTH_LONG );
						m_Toast.show();
					}
				});   	
		    	
		    	toastTask  = new ToastTimerTask();
		    	toastTimer.schedule(toastTask, 5000);
			}
			else {
				LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
					public void run() {
						
						m_Toast = Toast.makeText(LoaderActivity.m_Activity, "Initializing...", Toast.LENGTH_LONG );
						m_Toast.show();
					}
				});
		    	
		    	toastTask  = new ToastTimerTask();
		    	toastTimer.schedule(toastTask, 5000);				
			}
		   
		   
		}
	}
	
	
	/**
	 * Cancels both timers from the calling thread, then detaches the logo on the UI thread, where
	 * cancelling the timers again has no further effect.
	 */
	public void StopTimer() {
		if (timer != null)
		{
			timer.cancel();
		}
		
		if (toastTimer != null)
		{
			toastTimer.cancel();
		}
		
		LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStopLogo);
	}
	
	
	/**
	 * Past 25 s since construction the logo is removed unconditionally. A missing folder removes
	 * it at once, and storage that is not writable triggers a recheck in 2 s. Otherwise the marker
	 * is checked every 200 ms; once it appears, the logo is removed and the marker deleted.
	 */
	public class CustomTimerTask extends TimerTask {
		public void run() {
			  
			if((System.currentTimeMillis() - startTime) > 25000)
			{
				if(m_Toast != null)
				{
					m_Toast.cancel();
				}
				LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStopLogo);
			}
			else {
				String state = Environment.getExternalStorageState();
		    	 
		    	boolean mExternalStorageAvailable = false;
		    	boolean mExternalStorageWriteable = false;
		    	if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	    // We can read and write the media
		    	    mExternalStorageAvailable = mExternalStorageWriteable = true;
		    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    	    // We can only read the media
		    	    mExternalStorageAvailable = true;
		    	    mExternalStorageWriteable = false;
		    	} else {
		    	    // Something else is wrong. It may be one of many other states, but all we need
		    	    //  to know is we can neither read nor write
		    	    mExternalStorageAvailable = mExternalStorageWriteable = false;
		    	}
		    	
				if (mExternalStorageAvailable && mExternalStorageWriteable) {
					
					File destFolder = new File(m_FolderPath);
					if(destFolder.exists())
					{
						File destFile = new File(m_FolderPath + "//SplashScreenFix.txt");
						if(!(destFile.exists()))
		    			{
		    				markerTask = new CustomTimerTask();
		    		    	// Each check schedules the next one only after it finishes, so checks
		    		    	// never overlap.
		    		    	timer.schedule(markerTask, 200);
		    			}
		    			else
		    			{
		    				LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStopLogo);
		    				destFile.delete();
		    			}
					}
					else
					{
						LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStopLogo);
					}
								
				}
				else {
					markerTask = new CustomTimerTask();
			    	timer.schedule(markerTask, 2000);
				}
			}
	    	
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Later getIntent calls return this intent instead of the launch intent.
		this.setIntent(intent);
	}
	
}

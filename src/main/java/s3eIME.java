/*
 * Connects native code to Android text input through a hidden EditText subclass placed off-screen
 * in the activity's content view. The view takes focus and the soft keyboard, and reports text
 * changes and key presses back through native callbacks. Native code opens and closes editing with
 * s3eIMEStartSession and s3eIMEEndSession, reads and writes state through s3eIMEGetInt and
 * s3eIMESetInt using the integer selectors, and exchanges text with s3eIMEGetBuffer and
 * s3eIMESetBuffer. Touch, hover and scroll listeners on the hidden layout record tool type, button
 * state and pointer position, which native code polls after the mouse callbacks fire. Flags such
 * as m_Editing, mHasModifier and m_BackspacePressed are shared between onKey, the view's key
 * handlers and the session methods, and a debug log under external storage records events and can
 * be attached by sendMail.
 */
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.syravex.SmaliTemplateHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Acts as a key listener through LoaderAPI.pushKeyListener only between a successful
 * s3eIMEStartSession and the matching s3eIMEEndSession.
 */
public class s3eIME implements View.OnKeyListener {
    /**
     * Selectors for s3eIMEGetInt and s3eIMESetInt. Each method handles only some of them: an
     * unknown selector gives -1 from the getter and 3 from the setter.
     */
    public static final int CURSOR_POS = 0;
    public static final int BUFFER_LEN = 1;
    public static final int SELECTION_END = 2;
    public static final int HAS_HARDWARE_KEYBOARD = 3;
    public static final int TEXT_SUGGESTIONS = 4;
    public static final int REQUEST_FOCUS = 5;
    public static final int USE_VISIBLE_PASSWORD = 6;
    public static final int HAS_HARDWARE_KEYBOARD_MEMBER = 7;
    public static final int HAS_HARDWARE_KEYBOARD_HIDDEN = 8;
    public static final int HAS_KEYBOARD_HIDDEN = 9;
    public static final int IS_UI = 10;
    public static final int IS_FUNCTION_PRESSED = 11;
    public static final int HAS_BUILT_IN_KEYBOARD = 12;
    public static final int BYPASS_IME = 13;
    public static final int KEYBOARD_HEIGHT = 14;
    public static final int TOOL_TYPE = 15;
    public static final int BUTTON_STATE = 16;
    public static final int MOUSE_X = 17;
    public static final int MOUSE_Y = 18;
    public static final int AVAILABLE_RAM  = 19;
    public static final int BAR_HEIGHT = 20;
    public static final int SHOW_NOTIFICATION_BAR = 21;
    public static final int HIDE_NOTIFICATION_BAR = 22;
    public static final int DPI = 23;
    public static final int DEBUG = 24;
    
    /**
     * Last key code recorded by onKey, starting at 2000. s3eIMEGetInt returns it for both
     * SELECTION_END and selector 999.
     */
    private int m_Key = 2000;
    /**
     * bufferChanged is called from the view's onTextChanged. onKeyEventNative takes keyState 1 for
     * a press and 0 for a release.
     */
    public native void bufferChanged();
    public native boolean onKeyEventNative(int keyCode, int keyState);
    
    
    /**
     * These callbacks take no arguments, so native code reads MOUSE_X, MOUSE_Y, TOOL_TYPE and
     * BUTTON_STATE back afterwards. The touch and hover listeners store the position before
     * calling them; the scroll and back-key paths leave the position unchanged.
     */
    public native void onMouseMiddleUp();
    public native void onMouseMiddleDown();
    
    public native void onMouseRightClickUp();
    public native void onMouseRightClickDown();
    public native void onMouseHover();
    public native void onMouseScrollDown();
    public native void onMouseScrollUp();

    private boolean m_Editing;
    private boolean m_TextChanged;
    private boolean m_ViewInitialized;
    private boolean m_WithinOnKey;
    private boolean m_WithinSetBuffer;
    private boolean m_UseVisiblePasswordField;
    private boolean m_HasHardwareKeyboard;
    private boolean m_IsOnUI;
    private boolean m_IsFunctionButtonPressed;
    /**
     * When set through BYPASS_IME, onKey also passes each handled key event to the activity's own
     * view before telling native code.
     */
    private boolean m_Bypass;
    private s3eDummyView m_View = null;
    /**
     * Makes the first write by this instance move IME.log aside to IME.old and start a fresh file.
     * Later writes append.
     */
    private boolean isFirst = true;
    private int softkeyboard_height = 0;
    /**
     * Pixels between the visible frame's bottom and the root view's height, updated by the layout
     * listener during sessions that show the soft keyboard. It is set to 0 when a hardware
     * keyboard has been declared.
     */
    private int m_KeyboardHeight;
    private boolean m_BackspacePressed;
    private int m_ToolType;
    private int m_ButtonState;
    private View.OnTouchListener m_myListener = null;
    private View.OnHoverListener m_myOnHoverListener = null;
    private View.OnGenericMotionListener m_myGenericMotionListener= null;
    /**
     * Set when Alt, or Ctrl on API 11 and later, is held as a modifier goes down. While it is set,
     * text changes are not reported to native code, and the next labelled key release replaces the
     * buffer with that label.
     */
    private boolean mHasModifier = false;
    private int m_MouseX;
    private int m_MouseY;
    private boolean m_Debug;
    private boolean m_isBranded;
    /**
     * Base folder for IME.log, IME.old and the trace files that sendMail attaches: a fixed
     * subfolder of external storage followed by a name chosen in getFolderPath.
     */
    private String m_FolderPath;
    /**
     * Kept so the next session start can unregister the previous listener before adding a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener m_LayoutListener = null;
    

    
    /**
     * Needs LoaderActivity.m_Activity to be set already, because getFolderPath and createView both
     * use it.
     */
    public s3eIME()
    {
    	// m_Debug still holds its default false here, so this call returns before writing
    	// anything.
    	writeLog("IME begin");
        m_Editing = false;
        m_TextChanged = false;
        m_ViewInitialized = false;
        m_WithinOnKey = false;
        m_WithinSetBuffer = false;
        m_UseVisiblePasswordField = false;
        m_HasHardwareKeyboard = false;
        m_IsOnUI = true;
        m_IsFunctionButtonPressed = false;
        m_Bypass = false;

        m_View = null;
        m_KeyboardHeight = 0;
        m_BackspacePressed = false;
        m_ToolType = MotionEvent.TOOL_TYPE_FINGER;
        m_ButtonState = 0;
        m_myListener = null;
        m_MouseX =0;
        m_MouseY =0;
        mHasModifier = false;
        m_Debug = true;
        m_isBranded = false;
        // Only the prefix is set here; getFolderPath appends the final path segment.
        m_FolderPath = Environment.getExternalStorageDirectory() + File.separator+ "eRemoteAccess" + File.separator ;
        getFolderPath();
        
        
        // This condition has no braces, so it guards only the touch listener assignment. The hover
        // and generic-motion blocks below carry their own version checks, and createView runs in
        // every case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	m_myListener = new View.OnTouchListener() {
        		
        		@Override
				public boolean onTouch(View v, MotionEvent me) {
					if (MotionEvent.ACTION_DOWN == me.getAction())
					{
						// The button state is stored on press and reused on release, where the
						// released button no longer appears in the event. The secondary button is
						// handled as right click and the tertiary as middle click.
						m_ButtonState = me.getButtonState();
						// The source is compared for equality, so only events whose source is
						// exactly SOURCE_MOUSE count as mouse input.
						int type = me.getSource(); 
					
						if (type == InputDevice.SOURCE_MOUSE)
						{
							m_ToolType = MotionEvent.TOOL_TYPE_MOUSE;
						}
						else
						{
							m_ToolType = MotionEvent.TOOL_TYPE_FINGER;
						}
						// Primary-button presses and finger touches fall through to return false,
						// leaving the touch to the layout's normal handling.
						if ((type == InputDevice.SOURCE_MOUSE) && m_ButtonState == MotionEvent.BUTTON_SECONDARY)
						{
							writeLog("Mouse Right Click Down");
							m_MouseX = (int)me.getX();
							m_MouseY= (int)me.getY();
							onMouseRightClickDown();
							return true;
						}
						else if ((type == InputDevice.SOURCE_MOUSE) && m_ButtonState == MotionEvent.BUTTON_TERTIARY)
						{
							writeLog("Mouse Middle Down");
							m_MouseX = (int)me.getX();
							m_MouseY= (int)me.getY();
							onMouseMiddleDown();
							return true;
						}
						
					}
					else if (MotionEvent.ACTION_UP == me.getAction())
					{
						// The release path tests m_ButtonState as stored on the matching press,
						// because the released button is no longer reported.
						writeLog("MotionEvent up");
						int type = me.getSource(); 
						
						if (type == InputDevice.SOURCE_MOUSE)
						{
							m_ToolType = MotionEvent.TOOL_TYPE_MOUSE;
						}
						else
						{
							m_ToolType = MotionEvent.TOOL_TYPE_FINGER;
						}
						if ((type == InputDevice.SOURCE_MOUSE) && m_ButtonState == MotionEvent.BUTTON_SECONDARY)
						{
							writeLog("Mouse Right Click Up");
							m_MouseX = (int)me.getX();
							m_MouseY= (int)me.getY();
							onMouseRightClickUp();
							return true;
						}
						else if ((type == InputDevice.SOURCE_MOUSE) && m_ButtonState == MotionEvent.BUTTON_TERTIARY)
						{
							writeLog("Mouse Middle Up");
							m_MouseX = (int)me.getX();
							m_MouseY= (int)me.getY();
							onMouseMiddleUp();
							return true;
						}
					}
					else if (MotionEvent.ACTION_MOVE == me.getAction())
					{
						// Moves only update the tool type: no position is stored and no callback
						// fires.
						int type = me.getSource(); 
						if (type == InputDevice.SOURCE_MOUSE)
						{
							m_ToolType = MotionEvent.TOOL_TYPE_MOUSE;
						}
						else
						{
							m_ToolType = MotionEvent.TOOL_TYPE_FINGER;
						}
					}
					return false;
				}
        	};
        	m_myOnHoverListener = null;
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	{
        		m_myOnHoverListener = new View.OnHoverListener() {
        			
        			@Override
        			public boolean onHover(View v, MotionEvent me) {
        				// Every hover event updates the tool type and position before notifying
        				// native code. It returns false, so the hover is not consumed.
        				int type = me.getSource(); 
    					if (type == InputDevice.SOURCE_MOUSE )
    					{
    						m_ToolType = MotionEvent.TOOL_TYPE_MOUSE;
    					}
    					else
    						m_ToolType = MotionEvent.TOOL_TYPE_FINGER;
    					
    					m_MouseX = (int)me.getX();
						m_MouseY= (int)me.getY();
        				onMouseHover();
        				return false;
        			}
        		};
        	}
        	m_myGenericMotionListener = null;
        	// Generic motion listeners need API 12, so on older systems scroll events are never
        	// reported.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        	{
        		m_myGenericMotionListener = new View.OnGenericMotionListener() {
        			
        			@Override
    				public boolean onGenericMotion(View v, MotionEvent me) {
    					if (MotionEvent.ACTION_SCROLL == me.getAction())
    					{
    						int type = me.getSource(); 
    						if (type == InputDevice.SOURCE_MOUSE)
    						{
    							m_ToolType = MotionEvent.TOOL_TYPE_MOUSE;
    						}
    						else
    						{
    							m_ToolType = MotionEvent.TOOL_TYPE_FINGER;
    						}
    						writeLog("MotionEvent scroll");
    						// A negative vertical scroll counts as down and anything else as up,
    						// including zero. For example, -1.0 calls onMouseScrollDown and 1.0
    						// calls onMouseScrollUp.
    						float value = me.getAxisValue(MotionEvent.AXIS_VSCROLL);
    						writeLog(String.format("Scroll value:%f", value));
    						if (value < 0)
    						{
    							onMouseScrollDown();
    						}
    						else
    						{
    							onMouseScrollUp();
    						}
    						return true;
    					}
    					return false;
    				}
        		};
        	}
        	createView();
        
    }
    
    /**
     * Appends the folder name to m_FolderPath, so each call extends the path again; the
     * constructor calls it once. The app_name string resource is used only when it exists, is
     * non-empty and the build is branded; otherwise the fallback name is used. For example, a
     * branded app named "Foo" ends the path in "Foo".
     */
    public void getFolderPath()
    {
    	getIsBranded();
    	// getIdentifier returns 0 when no string resource with that name exists in the package,
    	// which selects the fallback below.
    	int resId = LoaderActivity.m_Activity.getResources().getIdentifier("app_name", "string", SmaliTemplateHelper.ensurePackageName(LoaderActivity.m_Activity.getPackageName()));
    	
    	String appName = null;
        if(resId == 0)
        	appName = "Vendor";
         else
         	appName = LoaderActivity.m_Activity.getResources().getString(resId);
        
        if(appName.length() == 0 || !m_isBranded){
        	appName = "Vendor";
        }
        
        m_FolderPath +=appName;
    }
    
    /**
     * Branding depends only on whether the asset definitions/Define_Branded.txt can be opened. The
     * stream is closed at once and its contents are never read.
     */
    public void getIsBranded ()
    {
    	AssetManager manager = LoaderActivity.m_Activity.getResources().getAssets();
    	try {
			manager.open("definitions" + File.separator + "Define_Branded.txt").close();
			m_isBranded = true;
		} catch (IOException e) {
			m_isBranded = false;
		}
    	
    }
    
    
    /**
     * Appends one line to IME.log. It returns false only when an IOException occurs, and returns
     * true when logging is off or storage is not mounted writable, so callers cannot tell a
     * skipped write from a written one.
     */
    private boolean writeLog(String s)
    {

    	if (!m_Debug)
    		return true;
    	
    	boolean mExternalStorageAvailable = false;
    	boolean mExternalStorageWriteable = false;
    	String state = Environment.getExternalStorageState();


    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		//We can Read and Write
    		mExternalStorageAvailable = mExternalStorageWriteable = true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		//We can Only Read
    		mExternalStorageAvailable = true;
    		mExternalStorageWriteable = false;
    	} else {
    		//can't do anything
    		mExternalStorageAvailable = mExternalStorageWriteable = false;
    	}

    	if(!mExternalStorageAvailable || !mExternalStorageWriteable) return true;
    	
    	OutputStream out = null;
        try 
        {
        	String filePath = m_FolderPath+"//IME.log";
        	File sdDir = new File(m_FolderPath);
        	
        	// The folder and an empty log are created only when the folder is missing. If mkdirs
        	// fails, opening the stream below throws and the method returns false.
        	if(!sdDir.exists())
        	{
        		
        		if(sdDir.mkdirs())
        		{
        			File file = new File(filePath);
        			if (!file.exists()) 
        			{
        				file.createNewFile();
        			}
        		}
        	}
        	
        	
			// The first write opens the file truncating and later writes open it in append mode.
			// Because isFirst is per instance, each new s3eIME rotates the log once.
			if (isFirst)
			{
				//keep the previous log as IME.old and start a new one
				File file = new File(filePath);
				File dest = new File(m_FolderPath+"//IME.old");
				file.renameTo(dest);
				file.createNewFile();
				out = new BufferedOutputStream(
						new FileOutputStream(filePath));
				isFirst = false;
				
			}
			else
			{
				out = new BufferedOutputStream(
						new FileOutputStream(filePath,true));
			}
			// The line is encoded with the platform default charset, and the stream is reopened
			// and closed on every call.
			out.write((s + "\n").getBytes());
		} catch (IOException iox) {
			iox.printStackTrace();
			return false;
		} 
		finally
		{
			if(out != null)
			{
    			
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			
			}
			
		}
        
    	return true;
    }
    
    //dummy edit text subclass - exists to override onTextChanged
    //called when setText is called (e.g. the program sets the s3eIMEBuffer)
    //or when the user enters text from the keyboard
    private class s3eDummyView extends EditText{

        /**
         * onDraw renders into this canvas, which is attached to no bitmap, so nothing from the
         * EditText reaches the screen. destroy sets it to null, after which onDraw skips drawing.
         */
        private Canvas dummy = new Canvas();
        /**
         * Focusable so it can take keyboard focus. It starts without suggestions, using
         * m_UseVisiblePasswordField as already set by the outer constructor.
         */
        public s3eDummyView() {
            super(LoaderActivity.m_Activity);
            LoaderAPI.trace("Created s3eDummyView");
            setFocusable(true);
            setWillNotDraw(true);
            setTextSuggestions(0);//Set no suggestion
            
            setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            // The second call ORs in NO_EXTRACT_UI so both flags stay set, and the keyboard does
            // not open its own full-screen editor over the app.
            setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        
        public void destroy()
        {
        	dummy = null;
        	super.destroyDrawingCache();
        }

        //Turn on or off suggestions
        public void setTextSuggestions(int code){
            if(code == 0)//No suggestions
            {
                if (m_UseVisiblePasswordField == true)
                {
                    setRawInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
                } 
                else
                {
                    setRawInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS  );
                }
            }
            else
            {
                if (m_UseVisiblePasswordField == true)
                {
                    setRawInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
                } 
                else
                {
                    setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT );
                }
            }



        }

        /**
         * Runs for setText calls and for typed text alike. The m_ViewInitialized check keeps
         * native code from being told about changes made while createView is still building the
         * view, including its initial clear.
         */
        protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter) {
                if(m_ViewInitialized && !mHasModifier)
                  bufferChanged();  //notify native code
            m_TextChanged = true;
        }

        //trap onDraw and use an empty canvas
        protected void onDraw (Canvas canvas) {
           LoaderAPI.trace("calling onDraw with dummy");
           if (dummy != null) super.onDraw(dummy);
        }

        /**
         * Always reports 400 by 400 pixels, ignoring the measure specs from the parent.
         */
        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
           setMeasuredDimension(400,400);
        }

        /**
         * The order of checks matters: modifiers are forwarded first, then the mouse back key, Tab
         * and Enter, the backspace flag, swallowing of modified characters, forwarding of cursor
         * keys, and finally handling of auto-repeat.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
        	writeLog(event.isPrintingKey() ? "onKeyDown printing key" : String.format("onKeyDown keyCode = %d",keyCode));
        	
           	   if(KeyEvent.isModifierKey(keyCode))
           	   {
           		   onKeyEventNative(keyCode, 1);
           		   // Shift does not set mHasModifier. Ctrl counts only from API 11, where
           		   // isCtrlPressed exists.
           		   if (event.isAltPressed() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && event.isCtrlPressed()))
           			   mHasModifier = true;
           	   }
           	   
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        	{
        		//a mouse right click arrives as a back key
        		if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                	// Only a back key whose source is exactly SOURCE_MOUSE becomes a right-click
                	// press; any other back key continues through the checks below.
                	int type = event.getSource(); 
                	writeLog(String.format("Event source = %d", type));
        			if (type == InputDevice.SOURCE_MOUSE)
        			{
        				onMouseRightClickDown();
        				return true;
        			}
                }
        	}
            // Consuming Tab and Enter stops the EditText from inserting them or moving focus. The
            // matching release goes to native code from onKeyUp.
            if(keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)
            {
            //as we have an event consumer, need to forward these as the event won't happen otherwise
                onKeyEventNative(keyCode, 1);
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DEL )
            {
            	// Pairs with onKey, which sends the backspace release to native code only when
            	// this flag was set and then clears it, so each release is sent once.
            	m_BackspacePressed = true;
            }
            // While Alt or Ctrl is held, a key with a display label is swallowed on press. onKeyUp
            // then turns the label into the buffer; for example, Ctrl held while C is pressed
            // makes the buffer "C".
            if (!KeyEvent.isModifierKey(keyCode) && mHasModifier)
            {
            	//the character is sent on key up
            	writeLog("Char with modifier in down");
            	char displayLabel = event.getDisplayLabel();
            	
            	if (displayLabel != 0)
            	{
            		return true;
            	}
            }
            // Cursor and Home/End presses reach native code here only when the buffer has text and
            // the UI flag is set. The press still continues to the EditText below.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP  
            		|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            		 || keyCode == KeyEvent.KEYCODE_MOVE_END || keyCode == KeyEvent.KEYCODE_MOVE_HOME)
            		&& s3eIMEGetBuffer().length() >0 && m_IsOnUI  )
            {
             //need to tell native code about this cursor key event
            	//otherwise it happens once the edit text lets go of it, which is too late for the native app to act on
        		writeLog("onKeyDown:Send press key");
            	onKeyEventNative(keyCode, 1);
           }
            
            // For non-system, non-modifier auto-repeats, the event is copied with repeat count 0
            // and the current time, so the view sees a fresh press. For the listed arrow and
            // delete keys, a full press and release go through the EditText and native code
            // receives a release before the copy is passed on.
            if ( (!event.isSystem()) && !KeyEvent.isModifierKey(keyCode) && event.getRepeatCount() > 0) 
            {
            	//process on view press key here.
            	KeyEvent new_pressed = KeyEvent.changeTimeRepeat(event, SystemClock.uptimeMillis(), 0, KeyEvent.FLAG_FROM_SYSTEM);
            	if((!m_IsOnUI && keyCode == KeyEvent.KEYCODE_DPAD_DOWN  || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT 
            		|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
            		    (keyCode == KeyEvent.KEYCODE_DEL && (s3eIMEGetBuffer().length() == 0 || !m_IsOnUI)) ||
                    	(!m_IsOnUI && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && keyCode == KeyEvent.KEYCODE_FORWARD_DEL))
            	{
            		//Process the control keys here.
            		super.onKeyDown(keyCode, new_pressed);
            		// changeAction makes an ACTION_UP copy of the same rewritten event, so the
            		// view receives a matching pair.
            		super.onKeyUp(keyCode, KeyEvent.changeAction(new_pressed, KeyEvent.ACTION_UP));
            		onKeyEventNative(keyCode, 0);
            	}
            	
            	return super.onKeyDown(keyCode, new_pressed);
            }
            else
            	return super.onKeyDown(keyCode, event);
            
            
            
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
        	
        	writeLog(event.isPrintingKey() ? "onKeyUp printing key" : String.format("onKeyUp keyCode = %d",keyCode));
        	writeLog(String.format("Deveice id = %d",event.getDeviceId()));
        	// Mirrors onKeyDown: a back key whose source is exactly SOURCE_MOUSE ends the right
        	// click and is consumed.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && keyCode == KeyEvent.KEYCODE_BACK)
            {
            	int type = event.getSource(); 
            	writeLog(String.format("Event source = %d", type));
    			if (type == InputDevice.SOURCE_MOUSE )
    			{
    				onMouseRightClickUp();
    				return true;
    			}
            }
        	
        	// Releasing a modifier always ends modified-character mode, even if no labelled key
        	// was pressed in between.
        	if(KeyEvent.isModifierKey(keyCode))
        	{
        		onKeyEventNative(keyCode, 0);
        		mHasModifier = false;
        		
        	}
        	
        	if (mHasModifier)
        	{
            	writeLog("Char with modifier in");
            	char displayLabel = event.getDisplayLabel();
            	if (displayLabel != 0)
            	{
            		writeLog("Send char");
            		// The flag is cleared before setting the buffer so that onTextChanged reports
            		// the new text to native code.
            		mHasModifier = false;
            		s3eIMESetBuffer(String.format("%c", displayLabel));
            		return true;
            	}
            	else
            	{
            		writeLog("Display label null");
            	}
        	}
        	
        	// Releasing Home, End, forward delete on API 11 and later, or left while the UI flag
        	// is off empties the buffer, and the release still goes to the EditText afterwards.
        	if ((!m_IsOnUI && keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
        			keyCode == KeyEvent.KEYCODE_MOVE_HOME || keyCode == KeyEvent.KEYCODE_MOVE_END) || 
        			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && keyCode == KeyEvent.KEYCODE_FORWARD_DEL) )
        	{
        		s3eIMESetBuffer("");
        	}
        	
            
            // Completes the Tab or Enter pair started in onKeyDown and consumes the release.
            if(keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)
            {
                onKeyEventNative(keyCode, 0);
                
                return true;
            }
            
           
            return super.onKeyUp(keyCode, event);
        }

    }


  /**
   * Handles events aimed at the hidden view, system keys, or any key while the buffer is empty;
   * modifier keys are always left to the view. Handled events are consumed, record m_Key and reset
   * m_TextChanged, and send a press or release to native code.
   */
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
	  	// With no view, either before createView or after pelritiaUnregister, no key is handled
	  	// here.
	  	if (m_View == null)
	  	 	return false;
      if ((v== m_View || event.isSystem() || m_View.getText().toString().length() == 0) //handle events of the view, system events, or when there are no chars
    	  && !KeyEvent.isModifierKey(keyCode) ) 
      {

        m_TextChanged = false;
        m_WithinOnKey = true;	
        m_Key = keyCode;
        switch(event.getAction())
        {
        case KeyEvent.ACTION_DOWN:
          if (m_Bypass)
        	  LoaderActivity.m_Activity.m_View.onKeyDown(keyCode, event);
          writeLog("onKey:Send press key");
          onKeyEventNative(keyCode, 1);
          break;
          
        case KeyEvent.ACTION_UP:
          if (m_Bypass)
        	  LoaderActivity.m_Activity.m_View.onKeyUp(keyCode, event);
        	
          // A backspace release is sent only when the view's onKeyDown saw the matching press.
          if (keyCode== KeyEvent.KEYCODE_DEL)
          {
        	  if (m_BackspacePressed)
        	  {
            	onKeyEventNative(keyCode, 0);
            	m_BackspacePressed = false;
        	  }
          }
          else
          {
            onKeyEventNative(keyCode, 0);
          }
          break;
        }
        m_WithinOnKey = false;
      
        return true;
      }
      else
        return false;
  }

    private boolean m_Pausing;
    
    /**
     * Only stores the option. It takes effect the next time setTextSuggestions runs, for example
     * through the TEXT_SUGGESTIONS setter.
     */
    public void s3eIMEUseVisiblePassword(boolean visiblePassword)
    {
        m_UseVisiblePasswordField = visiblePassword;
    }

    /**
     * Does nothing when the view already exists, so it is safe to call again from
     * s3eIMEStartSession. m_ViewInitialized is set last so the initial clear does not call
     * bufferChanged.
     */
    private void createView()
    {
        if (m_View == null)
        {
            m_View = new s3eDummyView();

        	s3eIMESetBuffer("");

            RelativeLayout hiddenLayout = new RelativeLayout(LoaderActivity.m_Activity);
            RelativeLayout.LayoutParams hiddenParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // Negative side margins of 500 pixels extend the view past both edges of the full-size
            // layout.
            hiddenParams.setMargins(-500,0,-500,0);
            hiddenLayout.addView(m_View,hiddenParams);

            LoaderAPI.trace("Added view to view hierarchy");

            // The layout is added on top of the existing content at full size, and the pointer
            // listeners go on this layout, not on the EditText.
            LoaderActivity.m_Activity.addContentView(hiddenLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            if (m_myListener != null)
            	hiddenLayout.setOnTouchListener(m_myListener);
            if (m_myOnHoverListener != null)
            	hiddenLayout.setOnHoverListener(m_myOnHoverListener);
            if (m_myGenericMotionListener != null)
            	hiddenLayout.setOnGenericMotionListener(m_myGenericMotionListener);
            m_ViewInitialized = true;
        }
    }

    /**
     * Ends any open session, detaches the hidden layout and releases the view, then returns 0. A
     * later createView or s3eIMEStartSession builds a new view.
     */
    public int pelritiaUnregister()
    {
    	s3eIMEEndSession();
    	m_Editing = false;
        if (m_View != null)
        {
        	// The view's parent is the RelativeLayout from createView, and that layout's parent is
        	// the container that addContentView attached it to.
        	View hiddenLayout = (View) m_View.getParent();
        	((ViewGroup) hiddenLayout.getParent()).removeView(hiddenLayout);
        	m_View.destroy();
        	m_View = null;
        }
        
    	m_ViewInitialized = false;
        System.gc();
        return 0;
    }
    
   
    
    /**
     * Opens an email chooser for a message/rfc822 intent and returns 0 in every case. With
     * attachments it uses ACTION_SEND_MULTIPLE, a fixed recipient and whichever log files exist;
     * without them the recipient field is left empty. If no app can handle the intent, a short
     * toast is shown instead.
     */
    public int sendMail(String subject, String message, boolean withAttachments)
    {

    	
    	Intent intent = null;
    	if (withAttachments)
    	{
    		intent=new Intent(Intent.ACTION_SEND_MULTIPLE);
    	}
    	else
    		intent = new Intent(Intent.ACTION_SEND);
    	
    	intent.setType("message/rfc822");
    	if (withAttachments)
    	{
    		String[] recipients = {"support@vendor.example"};
    		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
    	}
    	else
    		intent.putExtra(Intent.EXTRA_EMAIL, "");
    	
    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	
        // The message is parsed as HTML, so markup such as <b> becomes styled text in the body.
        Spanned spanned = Html.fromHtml(message);
        intent.putExtra(Intent.EXTRA_TEXT, spanned);


		if (withAttachments)
		{
			//attach the trace and IME logs that exist
			ArrayList<Uri> uris = new ArrayList<Uri>();  
			// Only files that exist are added, so the list may hold between zero and four file
			// URIs.
			File logFile = new File(m_FolderPath + "//trace.log");
			if (logFile.exists()){
				uris.add(Uri.fromFile(logFile));
			}

			File oldfile = new File(m_FolderPath + "//trace.old");
			if (oldfile.exists()){
				uris.add(Uri.fromFile(oldfile));
			}
			logFile = new File(m_FolderPath + "//IME.log");
			if (logFile.exists()){
				uris.add(Uri.fromFile(logFile));
			}

			oldfile = new File(m_FolderPath + "//IME.old");
			if (oldfile.exists()){
				uris.add(Uri.fromFile(oldfile));
			}

			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
		}

		try {
			LoaderActivity.m_Activity.startActivity(Intent.createChooser(intent, "Choose an e-mail client:"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(LoaderActivity.m_Activity, "There are no email clients installed.",Toast.LENGTH_SHORT).show();
		}

	return 0;
}

    /**
     * Returns -1 for selectors it does not handle, including TEXT_SUGGESTIONS and REQUEST_FOCUS,
     * which only the setter supports.
     */
    public int s3eIMEGetInt(int property)
    {
        switch (property)
        {
            case CURSOR_POS:
            {
            	if(m_View != null)
            		return m_View.getSelectionStart();
            	else
            		return 0;
            }
            case BUFFER_LEN:
            {
                try
                {
                    // Counts UTF-8 bytes, not characters: a buffer holding "é" gives 2. The setter
                    // compares positions against the character length instead.
                    return s3eIMEGetBuffer().getBytes("UTF-8").length;
                }
                catch(UnsupportedEncodingException e)
                {
                }
				break;
            }
            case SELECTION_END:
                return m_Key;
            case HAS_HARDWARE_KEYBOARD:
                // These three selectors return raw Configuration field values, not 0 or 1.
                return LoaderActivity.m_Activity.getResources().getConfiguration().keyboard;
            case HAS_HARDWARE_KEYBOARD_MEMBER:
                return m_HasHardwareKeyboard?1:0;
            case HAS_HARDWARE_KEYBOARD_HIDDEN:
                return LoaderActivity.m_Activity.getResources().getConfiguration().hardKeyboardHidden;
            case HAS_KEYBOARD_HIDDEN:
                return LoaderActivity.m_Activity.getResources().getConfiguration().keyboardHidden;
            case IS_FUNCTION_PRESSED:
                return m_IsFunctionButtonPressed?1:0;
            case HAS_BUILT_IN_KEYBOARD:
            {
            	// Returns 1 only when the built-in key map loads and the static deviceHasKey
            	// reports a delete key on some keyboard.
            	KeyCharacterMap charMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
            	
            	if (charMap != null && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_DEL))
            		return 1;
				return 0;
            }
            case BYPASS_IME:
                return m_Bypass?1:0;
            case KEYBOARD_HEIGHT:
            	return m_KeyboardHeight;
            case TOOL_TYPE:
            	return m_ToolType;
            case BUTTON_STATE:
            	return m_ButtonState;
            case MOUSE_X:
            	return m_MouseX;
            case MOUSE_Y:
            	return m_MouseY;  
            case AVAILABLE_RAM:
            {
            	ActivityManager actManager = (ActivityManager) LoaderActivity.m_Activity.getSystemService(Context.ACTIVITY_SERVICE);  
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();  
                actManager.getMemoryInfo(memInfo);  
                // availMem is in bytes, so this truncates to whole mebibytes: 1,610,612,736 bytes
                // gives 1536.
                long availableMemory = memInfo.availMem / 1048576L; 
                writeLog(String.format("Available memory: %d", availableMemory));
				return (int)availableMemory;
            }
            // Looks up getRawHeight on Display by reflection and returns the raw height minus the
            // metrics height; for example, 1280 - 1184 gives 96. If the method is missing or the
            // call fails, it returns the top of the visible window frame instead.
            case BAR_HEIGHT:
            {
            	
            	Display display = LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay();
            	DisplayMetrics metrics = new DisplayMetrics();
            	LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            	View view = LoaderActivity.m_Activity.findViewById(android.R.id.content);
            	View rootview = view.getRootView();
                Rect r = new Rect();
                rootview.getWindowVisibleDisplayFrame(r);
                int top = r.top;
                try {
					Method getRawHeight = Display.class.getMethod("getRawHeight");
					try {
						int realHeight = (Integer) getRawHeight.invoke(display);
						writeLog(String.format("SizeH: %d", realHeight));
						int height = realHeight - metrics.heightPixels;
						writeLog(String.format("Bar Height: %d", height));
						return height;
					} catch (Exception e) {
						writeLog("Exception h");
					}
				} catch (NoSuchMethodException e) {
					writeLog("No getRawH");
				}
                writeLog(String.format("Bar Height: %d", top));
                return top;
            	
            }
            case DPI :
            {
            	DisplayMetrics metrics = new DisplayMetrics();
            	LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            	// Horizontal physical density in dots per inch, truncated to an int.
            	return (int) metrics.xdpi;
            }
            case 999:
            {
                return m_Key;
            }
        }
        return -1;
    }

    /**
     * Return codes: 0 on success, 1 for a negative value, 2 for a cursor past the end, 4 for a
     * selection end past the end, and 3 for an unknown selector. The negative check comes first,
     * so it applies to every selector.
     */
    public int s3eIMESetInt(int property, int value)
    {
        if (value < 0)
        {
            return 1;
        }
        switch (property)
        {
            case CURSOR_POS:
            {
                int len = s3eIMEGetBuffer().length();
                LoaderAPI.trace("Setting cursor position to "+value+" (buffer len "+len+")");
                // A value equal to the length is allowed and puts the cursor at the end. For a
                // buffer "abc", 3 succeeds and 4 returns 2.
                if (value > len)
                    return 2;
                if(m_View != null){
	                // Clearing the composing region first stops the keyboard's pending composition
	                // from being tied to the old cursor position.
	                m_View.clearComposingText();
	                m_View.setSelection(value);
                }
                return 0;
            }
            case SELECTION_END:
            {
                if (value > s3eIMEGetBuffer().length())
                {
                    return 4;
                }
                if(m_View != null){
                	m_View.clearComposingText();
                	// extendSelection keeps the current selection start and moves only the end.
                	m_View.extendSelection(value);
                }
                return 0;
            }
            case HAS_HARDWARE_KEYBOARD:
            {
                m_HasHardwareKeyboard = (value == 1);
                return 0;
            }
            case TEXT_SUGGESTIONS:
            {
                //set suggestion flags
                if(m_View != null)
                	m_View.setTextSuggestions(value);
                return 0;
            }
            case REQUEST_FOCUS:
            {
            	if(m_View != null){
            		m_View.setFocusable(true);   
	                //Force the dummy view onDraw NOT to occur
	                m_View.setWillNotDraw(true);
	                //Clear the current text of the edit box
	                s3eIMESetBuffer("");
	                m_View.requestFocus();
            	}
                return 0;
            }
            case USE_VISIBLE_PASSWORD:
            {
                if(value == 1){
                	s3eIMEUseVisiblePassword(true);
                }else{
                	s3eIMEUseVisiblePassword(false);
                }
                
                return 0;
            }
            case IS_UI:
            {
                // Only exactly 1 turns the UI flag on, while BYPASS_IME below treats any nonzero
                // value as on.
                m_IsOnUI = (value == 1);
                return 0;
            }
            case BYPASS_IME:
            {
                m_Bypass = (value != 0);
                return 0;
            }
            case SHOW_NOTIFICATION_BAR:
            {
            	// Clearing FLAG_FULLSCREEN shows the status bar again, and HIDE_NOTIFICATION_BAR
            	// sets it to hide the bar.
            	LoaderActivity.m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            	return 0;
            }
            case HIDE_NOTIFICATION_BAR:
            {
            	LoaderActivity.m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            	return 0;
            }
            case DEBUG:
            {
            	m_Debug = (value != 0);
            	return 0;
            }
        }
        return 3;
    }


    /**
     * Returns an empty string when no view exists, so callers can take length() without a null
     * check.
     */
    public String s3eIMEGetBuffer()
    {
    	if(m_View != null)
    		return m_View.getText().toString();
    	else 
    		return "";
    }

    /**
     * Replaces the whole text and puts the cursor at the end. When no view exists, it does nothing
     * and still returns true.
     */
    public boolean s3eIMESetBuffer(String str)
    {
        m_WithinSetBuffer = true;
        if(m_View != null){
	        m_View.setText(str);
	        m_View.setSelection(str.length());
        }
        m_WithinSetBuffer = false;
        return true;
    }

    /**
     * Builds the view if needed. It returns 1 without pushing another listener when a session is
     * already open, so each pushKeyListener is matched by one popKeyListener in s3eIMEEndSession.
     */
    public int s3eIMEStartSession(boolean keypad, boolean handle)
    {
    		createView();
    		LoaderAPI.trace("Starting IME Session");
	        if (m_Editing) return 1;
	        LoaderAPI.pushKeyListener(this);

	        LoaderAPI.trace("Setting up view");

	        m_Editing = true;

	        // The view must hold focus before showSoftInput, which acts on the focused view.
	        m_View.requestFocus();

	        InputMethodManager inputMgr =  (InputMethodManager) LoaderActivity.m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (!m_HasHardwareKeyboard)
	        {
		        // The soft keyboard is forced open only when no hardware keyboard has been
		        // declared through HAS_HARDWARE_KEYBOARD.
		        inputMgr.showSoftInput(m_View, InputMethodManager.SHOW_FORCED);
		        final View activityRootView = LoaderActivity.m_Activity.findViewById(android.R.id.content).getRootView();
		        //track the soft keyboard height from the visible frame, with one listener at a time
		        activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(m_LayoutListener);
		        m_LayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	
		                    @Override
		                    public void onGlobalLayout() {
		                        Rect r = new Rect();
		                        activityRootView.getWindowVisibleDisplayFrame(r);
		                        // The part of the root view below the visible frame is taken as
		                        // the keyboard height; for example, a root height of 1920 with a
		                        // frame bottom of 1100 gives 820.
		                        final int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
		                        m_KeyboardHeight = heightDiff;

		                        writeLog(String.format("Height [%d]",heightDiff));
		                      
		                    }
		                };
		        // The listener stays registered after the session ends, until the next session
		        // start removes it and adds a new one.
		        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(m_LayoutListener);
	        }
	        else
	        {
	        	m_KeyboardHeight = 0;
	        }
	        
        return 0;
    }

    public int s3eIMEEndSession()
    {
        // Ending with no session open is a no-op that still reports success, so it is safe to call
        // from pelritiaUnregister every time.
        if (!m_Editing) {
            return 0;
        }
        
        m_Editing = false;
        // Undoes the pushKeyListener from s3eIMEStartSession. The m_Editing check above keeps this
        // to one pop per push.
        LoaderAPI.popKeyListener();

        LoaderAPI.trace("Ending IME Session");
        if(m_View != null){
	        InputMethodManager inputMgr =  (InputMethodManager) LoaderActivity.m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Hides the keyboard using the hidden view's window token, and is skipped when
	        // pelritiaUnregister has already removed the view.
	        inputMgr.hideSoftInputFromWindow(m_View.getWindowToken(), 0);
        }
        
        return 0;
    }


}

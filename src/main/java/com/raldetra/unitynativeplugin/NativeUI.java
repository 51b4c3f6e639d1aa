/*
 * Shows Android alert dialogs with one, two or three buttons, and reports each button press back
 * through NativePluginActivity.Callback. Each method hands its work to runOnUiThread, so callers
 * may invoke it from any thread while the dialog is built and shown on the UI thread. Every button
 * sends the same target object and method name and differs only in the integer id the caller
 * supplied, so the receiver tells buttons apart by that id. An empty title hides the title bar,
 * and touches outside the dialog do not dismiss it.
 */
package com.raldetra.unitynativeplugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;

public class NativeUI {

	/**
	 * Method name passed to Callback for every button of every dialog, so the click handler on the
	 * other side must branch on the id it receives.
	 */
	public static final String callbackAlertDialogButtonClicked = "OnAlertDialogButtonClicked";

	/**
	 * Name of the object that receives the button callbacks; the same literal value is also
	 * hard-coded in GoogleApiConnectionListener.
	 */
	static final String sCallbackObject = "NativeObjectControl";
	
	/**
	 * Single-button dialog; callback is an opaque id echoed back unchanged when the button is
	 * pressed. title must not be null, since run() calls title.equals(""), and an empty title
	 * removes the title bar.
	 */
	public static void AlertDialog1 (final NativePluginActivity parent, final String title, final String message, final String btnText, final int callback)
	{
		// runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
		// queues it, so this method returns before the dialog appears.
		parent.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Setup the UI
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// AlertDialog closes itself after a button press, so the handler only
						// forwards the caller's id.
						parent.Callback(sCallbackObject, callbackAlertDialogButtonClicked, callback);
					}
				});
				
				// Show the UI
				AlertDialog dialog = builder.create();
				// This only blocks dismissal by outside touches; it does not turn off cancelling
				// with the back key, and a cancel reaches none of these click handlers.
				dialog.setCanceledOnTouchOutside(false);

				//Remove the Title Bar if dialog title is empty
				if ( title.equals("") ) {
					// requestWindowFeature has to run before the dialog's content is installed,
					// which happens when it is first shown, so this step must stay between
					// create() and show().
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				}
				
				
				dialog.show();
			}
		});
	}
	
	/**
	 * Two-button variant; for example, with callbackPositive 1 and callbackNegative 2, pressing
	 * the negative button sends "OnAlertDialogButtonClicked" with 2.
	 */
	public static void AlertDialog2 (final NativePluginActivity parent, final String title, final String message, final String btnTextPositive, final String btnTextNegative, final int callbackPositive, final int callbackNegative)
	{
		parent.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Setup the UI
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(btnTextPositive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						parent.Callback(sCallbackObject, callbackAlertDialogButtonClicked, callbackPositive);
					}
				});
				builder.setNegativeButton(btnTextNegative, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						parent.Callback(sCallbackObject, callbackAlertDialogButtonClicked, callbackNegative);
					}
				});
				
				// Show the UI
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);

				//Remove the Title Bar if dialog title is empty
				if ( title.equals("") ) {
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				}
				
				dialog.show();
			}
		});
	}
	
	/**
	 * Three-button variant: positive, negative and neutral each echo their own id, and title
	 * handling matches the one-button dialog.
	 */
	public static void AlertDialog3 (final NativePluginActivity parent, final String title, final String message, final String btnTextPositive, final String btnTextNegative, final String btnTextNeutral, final int callbackPositive, final int callbackNegative, final int callbackNeutral)
	{
		parent.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Setup the UI
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(btnTextPositive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						parent.Callback(sCallbackObject, callbackAlertDialogButtonClicked, callbackPositive);
					}
				});
				builder.setNegativeButton(btnTextNegative, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						parent.Callback(sCallbackObject, callbackAlertDialogButtonClicked, callbackNegative);
					}
				});

				// The neutral button goes between the other two in the dialog's button row, but
				// its id is reported the same way.
				builder.setNeutralButton(btnTextNeutral, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						parent.Callback(sCallbackObject, callbackAlertDialogButtonClicked, callbackNeutral);
					}
				});
				
				// Show the UI
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);

				//Remove the Title Bar if dialog title is empty
				if ( title.equals("") ) {
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				}

				dialog.show();
			}
		});
	}
}

/*
 * Builds and shows AlertDialog variants on a given Context: message boxes, confirmations with an
 * optional OK button, text inputs, flat and two-level lists, and a file-name prompt. Each method
 * configures an AlertDialog.Builder and calls show() at once, so the dialog appears without the
 * caller keeping a reference to it. Results reach the caller only through the click listeners or
 * the PathCallback and TextCallback interfaces, invoked from button or item clicks. Titles and
 * labels come either as string resource ids or as ready strings, and several id-based methods
 * resolve the id or delegate to a string-based method.
 */
package app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

import java.io.File;
import java.util.Locale;

import app.altair.R;

public class DialogUtils {

    /**
     * Receives the file name with its extension and the full path built from the directory, a
     * slash and that name.
     */
    public static interface PathCallback {
		void onPathChosen(String name, String path);
	}
	/**
	 * Receives the untrimmed text of the input field when OK is pressed.
	 */
	public static interface TextCallback {
        void onTextEntered(String s);
    }
    
	/**
	 * With a null cancel listener, the Cancel button just dismisses the dialog.
	 */
	static public void showConfirmDialog(Context context, int titleId, int messageId, OnClickListener onClickListener) {
		showTwoButtonDialog(context, titleId, messageId, onClickListener, null);
	}
	
	static public void showTwoButtonDialog(Context context, int titleId, int messageId, 
            OnClickListener okClickListener, OnClickListener cancelClickListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setCancelable(true);
        // Without an OK listener the positive button is left out, giving a dialog with Cancel
        // only.
        if (okClickListener != null)
        	builder.setPositiveButton(R.string.ok, okClickListener);
        // Cancel is always added; a null listener still closes the dialog on click.
        builder.setNegativeButton(R.string.cancel, cancelClickListener);
        builder.show();
    }
	
	static public void showMessage(Context context, int titleId, final String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(true);
        // The Close button has no listener, so pressing it only dismisses the dialog.
        builder.setPositiveButton(R.string.close, null);
        builder.show();
    }
	
	static public void showDialogWithButtons(Context context, int titleId, String message, 
			int okButtonText, OnClickListener onClickListener, 
			int cancelButtonText, OnClickListener cancelClickListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(true);
        // A zero label id selects the default OK or Cancel text, e.g. okButtonText 0 shows
        // R.string.ok.
        if (onClickListener != null)
        	builder.setPositiveButton(okButtonText != 0 ? okButtonText : R.string.ok, onClickListener);
        builder.setNegativeButton(cancelButtonText != 0 ? cancelButtonText : R.string.cancel, cancelClickListener);
        builder.show();
    }
	
	static public void showDialogWithNeutralButton(Context context, int titleId, String message, 
			int okButtonText, OnClickListener onClickListener, 
			int cancelButtonText, OnClickListener cancelClickListener, 
			int neutralButtonText, OnClickListener neutralClickListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(true);
        if (onClickListener != null)
        	builder.setPositiveButton(okButtonText != 0 ? okButtonText : R.string.ok, onClickListener);
        builder.setNegativeButton(cancelButtonText != 0 ? cancelButtonText : R.string.cancel, cancelClickListener);
        // The neutral button appears only for a non-zero label id; unlike the others it has no
        // default text.
        if (neutralButtonText != 0)
            builder.setNeutralButton(neutralButtonText, neutralClickListener);
        builder.show();
    }
	
	static public void showConfirm(Context context, int titleId, final String message, 
            OnClickListener okClickListener) {
		// Resolves the title resource to a string so the string-based confirmation can be reused.
		String title = context.getText(titleId).toString();
        showConfirmWithTitle(context, title, message, okClickListener);
    }
	
	/**
	 * Show save file dialog 
	 * @param context context
	 * @param titleId title id of messages shown
	 * @param suggestedFile name suggested
	 * @param ext extension of file without '.', allowed to use null, if file name does not contain extension, it's added to file name
	 * @param dir directory of file
	 * @param pathCallback called with file name and full path, may be null
	 */
	static public void showSaveFileDialog(final Context context, final int titleId, final String suggestedFile, 
			final String ext, final String dir, final PathCallback pathCallback) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        // The field is created here so the OK handler can read it after show(); titleId titles the
        // error and overwrite dialogs, not this one.
        final EditText editText = new EditText(context);
        if (suggestedFile != null)
        	editText.setText(suggestedFile);
        builder.setCancelable(true);
        builder.setTitle(R.string.input_file_name);
        builder.setView(editText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // Leading and trailing spaces are trimmed before any check, so "  a  " becomes
                // "a".
                String s = editText.getText().toString().trim();
                if (!Strings.isBlank(s)) {
                	// Case-insensitive suffix test: with ext "txt", "notes.TXT" has length 9,
                	// which is at least 4, and ends in ".TXT", so it counts as having the
                	// extension; "notes" does not, and a null ext always gives false.
                	boolean hasExtension = (null!=ext && s.length()>=ext.length()+1) && s.substring(s.length()-ext.length()-1).toUpperCase(Locale.US).equals( "." + ext.toUpperCase(Locale.US));
                	// Appends the extension only when it is missing and ext is set: "notes"
                	// becomes "notes.txt", while with a null ext the text is used as typed.
                	final String fileName = hasExtension || ext==null ? s : s + "." + ext;
                	// Rejects a name that is only the extension: ".txt" leaves an empty base, so
                	// control falls through to the "Please input file name" message.
                	if (!Strings.isBlank(hasExtension ? s.substring(0, s.length()-ext.length()-1) : s)) {
	                	final String fullFilePath = dir + "/" + fileName;
                    	// A readable file at this path triggers the overwrite question; otherwise
                    	// the callback receives the path directly.
                    	if ((new File(fullFilePath)).canRead()) {
                    		// ask before overwriting an existing file
                    		showDialogWithButtons(context, titleId, "File \"" + fileName + "\" already exists.\nDo you want to overwrite it?",
                    				R.string.overwrite, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface confirmDialog, int which) {
									if (pathCallback != null)
										pathCallback.onPathChosen(fileName, fullFilePath);
								}}, R.string.cancel, new DialogInterface.OnClickListener() {
								// Declining the overwrite reopens this dialog with the full chosen
								// name, extension included, as the suggestion, so the user can
								// edit it.
								public void onClick(DialogInterface confirmDialog, int which) {
									dialog.cancel();
									showSaveFileDialog(context, titleId, fileName, ext, dir, pathCallback);
								}});
                    	} else if (pathCallback != null) {
            				pathCallback.onPathChosen(fileName, fullFilePath);
                    	}
                    	// Returning here skips the error message below; reached whenever a valid
                    	// name was found, even when the callback is null.
                    	return; // result accepted
                	}
                }
                // Reached for blank input or a name that is only the extension; the input dialog
                // has already closed on OK, so this message is all the user sees.
                showMessage(context, titleId, "Please input file name");
            }});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
            }});
        builder.show();
	}

    /**
     * Show input dialog
     * @param context context
     * @param titleId dialog title id
     * @param initialText initial value
     * @param callback will be called if input is accepted
     */
    static public void showInputDialog(Context context, int titleId, final String initialText, final TextCallback callback) {
        // Same as the cancelable variant with cancelable set to true.
        showCancelableInputDialog(context, titleId, initialText, true, callback);
    }

    /**
     * Show input dialog
     * @param context context
     * @param titleId dialog title id
     * @param initialText initial value
     * @param cancelable whether the dialog can be cancelled
     * @param callback will be called if input is accepted
     */
    static public void showCancelableInputDialog(Context context, int titleId, final String initialText, boolean cancelable, final TextCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        // The dialog has only an OK button, so when cancelable is false, OK is the only way to
        // close it.
        builder.setCancelable(cancelable);
        final EditText editText = new EditText(context);
        editText.setText(initialText);
        builder.setView(editText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                String s = editText.getText().toString();
                // The callback is called unconditionally, so it must not be null; empty text is
                // passed on as is.
                callback.onTextEntered(s);
            }});
        builder.show();
    }

    static public void showListDialog(Context context, int titleId, String[] items, OnClickListener listener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setCancelable(true);
        // The listener's which argument is the index into items of the picked entry, and picking
        // an entry closes the dialog.
        builder.setItems(items, listener);
        builder.show();
    }

	static public void showMessageWithTitle(Context context, String titleStr, final String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleStr);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.close, null);
        builder.show();
    }
	
	static public void showConfirmWithTitle(Context context, String titleStr, final String message, 
			OnClickListener okClickListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(titleStr);
        builder.setMessage(message);
        builder.setCancelable(true);
        if (okClickListener != null)
        	builder.setPositiveButton(R.string.ok, okClickListener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    static public void showInputDialogWithTitle(Context context, String title, final String initialText, final TextCallback callback) {
        // Same as the cancelable variant with cancelable set to true.
        showCancelableInputDialogWithTitle(context, title, initialText, true, callback);
    }

    static public void showCancelableInputDialogWithTitle(Context context, String title, final String initialText, boolean cancelable, final TextCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(cancelable);
        final EditText editText = new EditText(context);
        editText.setText(initialText);
        builder.setView(editText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                String s = editText.getText().toString();
                callback.onTextEntered(s);
            }});
        builder.show();
    }
	
	static public void showListDialogWithTitle(Context context, String title, String[] items, OnClickListener listener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setItems(items, listener);
        builder.show();
    }

	/**
	 * actions needs at least as many entries as secondChoiceLabels, because the second-level index
	 * selects the action.
	 */
	static public void showNestedListDialog(final Context context, final String title, 
			final String[] firstChoiceItems, final int[] secondChoiceLabels, final OnClickListener[] actions) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setItems(firstChoiceItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which1) {
            	// Second-level labels are resolved from resource ids on each first-level pick, so
            	// one label list serves every first-level item.
            	String[] secondChoiceItems = new String[secondChoiceLabels.length];
                for (int i=0; i<secondChoiceItems.length; i++)
                	secondChoiceItems[i] = context.getString(secondChoiceLabels[i]);
            	// The chosen first-level item becomes the second dialog's title.
            	showListDialogWithTitle(context, firstChoiceItems[which1], secondChoiceItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which2) {
						// Passes the first-level index, not the second, as which: picking item 2
						// then label 0 calls actions[0] with which equal to 2.
						actions[which2].onClick(dialog, which1);
					}});
            }});
        builder.show();
    }
	
}
